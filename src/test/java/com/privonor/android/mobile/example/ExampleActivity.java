/*
 * Drives one full purchase flow through the SDK from an Activity. onCreate builds the config and
 * the client, then the connection, token and product callbacks run in a chain that ends by
 * launching a purchase of the first product. The client's purchase listener, onPurchasesUpdated,
 * consumes what was delivered and queries the owned purchases. Every step appends a line to log,
 * and done is set when the flow stops, either with no products to buy or after the owned-purchases
 * query answers.
 */
package com.privonor.android.mobile.example;

import android.app.Activity;
import android.os.Bundle;

import com.privonor.android.mobile.BillingClient;
import com.privonor.android.mobile.BillingFlowParams;
import com.privonor.android.mobile.BillingResult;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.ConfigWithoutIntegration;
import com.privonor.android.mobile.ConsumeParams;
import com.privonor.android.mobile.LoginPrivonorWidget;
import com.privonor.android.mobile.LoginUuid;
import com.privonor.android.mobile.OAuth2ClientId;
import com.privonor.android.mobile.ProductDetails;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.Purchase;
import com.privonor.android.mobile.QueryProductDetailsParams;
import com.privonor.android.mobile.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

/**
 * An app screen that uses the SDK: connects, signs in, shows two products, buys the first, then
 * consumes what it was delivered and lists what the user owns. Each result goes to {@link #log}.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-visible, so code that seeds the backend can use the same project id and product ids.
     */
    static final int PROJECT_ID = 12345;
    static final String[] SKUS = {"crystal_pack", "gold_coins"};

    /**
     * Outcome lines, appended in the order the SDK callbacks arrive.
     */
    final List<String> log = new ArrayList<>();
    boolean done;
    private BillingClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Config config = new Config(
                ConfigWithoutIntegration.Common.getDefault(),
                ConfigWithoutIntegration.Payments.getDefault(),
                ConfigWithoutIntegration.Analytics.getDefault(),
                new Config.Integration.Privonor(
                        new Config.Integration.Privonor.Authentication(
                                new ProjectId(PROJECT_ID),
                                new LoginPrivonorWidget.Args(new LoginUuid("example-login"), new OAuth2ClientId(1))),
                        null));
        client = BillingClient.newBuilder(this)
                .setConfig(config)
                .setListener(this::onPurchasesUpdated)
                .build();
        // The token is requested whatever the connection result was, and products are queried
        // whatever the token result was, so a failure shows up in log while the flow still moves
        // on.
        client.startConnection(result -> {
            log("Connected", result);
            client.getAuthenticationToken((tokenResult, token) -> {
                log("Signed in" + (token != null ? " (token " + token.getToken() + ")" : ""), tokenResult);
                queryProducts();
            });
        });
    }

    private void queryProducts() {
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : SKUS) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> {
                    log("Products", result);
                    // With nothing to buy, no purchase is launched, so done is set here to end the
                    // flow.
                    if (details == null || details.isEmpty()) {
                        done = true;
                        return;
                    }
                    for (ProductDetails product : details) {
                        log.add("  " + product.getProductId() + ": " + product.getName() + ", " + product.getFormattedPrice());
                    }
                    final BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details.get(0))
                                    .build()))
                            .build();
                    // Only the first product is bought; the result logged here is
                    // launchBillingFlow's immediate answer, while the purchase outcome arrives
                    // later through onPurchasesUpdated.
                    log("Purchase of " + details.get(0).getProductId() + " launched", client.launchBillingFlow(this, params));
                });
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        log("Purchase result", result);
        // Each delivered purchase is consumed by its purchase token; the consume callbacks log on
        // their own and are not awaited.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                client.consumeAsync(
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        (consumeResult, token) -> log("Consumed " + purchase.getProducts(), consumeResult));
            }
        }
        // Issued right after the consume requests without waiting for them, so consume lines and
        // the owned list may land in log in either order; on this path done is set only here.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (ownedResult, owned) -> {
            log("Owned purchases: " + (owned != null ? owned.size() : 0), ownedResult);
            if (owned != null) {
                for (Purchase purchase : owned) {
                    log.add("  " + purchase.getProducts() + " x" + purchase.getQuantity());
                }
            }
            done = true;
        });
    }

    private void log(String what, BillingResult result) {
        // Response code 0 logs "OK"; any other code appends the code and the debug message, e.g.
        // code 6 with message "busy" gives "Connected: 6 busy".
        log.add(what + ": " + (result.getResponseCode() == 0 ? "OK" : result.getResponseCode() + " " + result.getDebugMessage()));
    }
}

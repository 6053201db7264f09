package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.privonor.android.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * An app screen with a BillingClient, as an app sets them up, and the stand-in backend behind
 * them (reset, with two catalog items). Tests share it to keep each test short.
 */
final class Fixture {
    static final int PROJECT_ID = 7;
    static final String GEM = "gem";
    static final String COIN = "coin";

    final ActivityController<Activity> screen;
    final TestHost host;
    /** Every onPurchasesUpdated call: its result and its purchases. */
    final List<BillingResult> updateResults = new ArrayList<>();
    final List<List<Purchase>> updatePurchases = new ArrayList<>();
    final BillingClient client;

    Fixture() {
        this(config(ConfigWithoutIntegration.Common.getDefault(), ConfigWithoutIntegration.Payments.getDefault(), null));
    }

    Fixture(Config config) {
        Backend.get().reset();
        Backend.get().addItem(PROJECT_ID, GEM, "Gem", "virtual_good", "1.99", "USD");
        Backend.get().addItem(PROJECT_ID, COIN, "Coin", "virtual_currency", "0.50", "USD");
        // Built while the screen is created, as in an Activity's onCreate, before it resumes.
        screen = Robolectric.buildActivity(Activity.class).create();
        client = BillingClient.newBuilder(screen.get())
                .setConfig(config)
                .setListener((result, purchases) -> {
                    updateResults.add(result);
                    updatePurchases.add(purchases);
                })
                .build();
        screen.start().postCreate(null).resume().visible();
        host = new TestHost(screen);
    }

    static Config config(
            ConfigWithoutIntegration.Common common,
            ConfigWithoutIntegration.Payments payments,
            Config.Integration.Privonor.Events events
    ) {
        return new Config(common, payments, ConfigWithoutIntegration.Analytics.getDefault(),
                new Config.Integration.Privonor(
                        new Config.Integration.Privonor.Authentication(new ProjectId(PROJECT_ID), loginArgs()),
                        events));
    }

    static LoginPrivonorWidget.Args loginArgs() {
        return new LoginPrivonorWidget.Args(new LoginUuid("login-1"), new OAuth2ClientId(5));
    }

    /** Calls the API with a callback and waits for its single answer. */
    <T> T await(Consumer<Consumer<T>> call) {
        final AtomicReference<T> answer = new AtomicReference<>();
        call.accept(answer::set);
        host.await(() -> answer.get() != null);
        return answer.get();
    }

    Fixture connect() {
        assertEquals(0, this.<BillingResult>await(done -> client.startConnection(done::accept)).getResponseCode());
        return this;
    }

    /** Connects and signs in through the login screen; returns the user's access token. */
    String signIn() {
        connect();
        final AuthToken[] token = new AuthToken[1];
        final BillingResult result = await(done -> client.getAuthenticationToken((r, t) -> {
            token[0] = t;
            done.accept(r);
        }));
        assertEquals(result.getDebugMessage(), 0, result.getResponseCode());
        return token[0].getToken();
    }

    List<ProductDetails> products(String... skus) {
        final List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String sku : skus) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).build());
        }
        final List<ProductDetails> details = new ArrayList<>();
        final BillingResult result = await(done -> client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                (r, l) -> {
                    if (l != null) details.addAll(l);
                    done.accept(r);
                }));
        assertEquals(result.getDebugMessage(), 0, result.getResponseCode());
        return details;
    }

    BillingFlowParams flowParams(ProductDetails product) {
        return BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
                .build();
    }

    /** Waits for the next onPurchasesUpdated call and returns its index. */
    int awaitUpdate() {
        final int index = updateResults.size();
        host.await(() -> updateResults.size() > index);
        return index;
    }
}

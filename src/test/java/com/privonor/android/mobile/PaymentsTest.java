/*
 * Tests the payment paths: a billing flow from product details, a flow from a backend payment
 * token, and token validation. launch checks the immediate answer and returns the index of the
 * onPurchasesUpdated call that follows. paid first arms the backend with payNextPayment, so the
 * flow ends paid with exactly one purchase. assertCanceled leaves the backend unarmed, so the flow
 * ends USER_CANCELED with null purchases. The tests check the fields of the returned purchase, its
 * decoded token, and the custom parameters the backend stored with the order.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privonor.android.backend.Backend;
import com.privonor.android.store.entity.request.payment.CustomParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /** Launches a flow and returns the onPurchasesUpdated index it led to. */
    private static int launch(Fixture f, Supplier<BillingResult> launch) {
        // A launch answer of 0 only starts the flow; the outcome arrives later through
        // onPurchasesUpdated, whose new index awaitUpdate returns.
        assertEquals(0, launch.get().getResponseCode());
        return f.awaitUpdate();
    }

    private static Purchase paid(Fixture f, Supplier<BillingResult> launch) {
        // Must come before the launch so that the payment this flow creates is the one marked
        // paid.
        Backend.get().payNextPayment();
        final int i = launch(f, launch);
        assertEquals(f.updateResults.get(i).getDebugMessage(), 0, f.updateResults.get(i).getResponseCode());
        assertEquals(1, f.updatePurchases.get(i).size());
        return f.updatePurchases.get(i).get(0);
    }

    /**
     * Without payNextPayment the payment stays unpaid, which the client reports as USER_CANCELED
     * with no purchase list.
     */
    private static void assertCanceled(Fixture f, Supplier<BillingResult> launch) {
        final int i = launch(f, launch);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, f.updateResults.get(i).getResponseCode());
        assertNull(f.updatePurchases.get(i));
    }

    /**
     * Packs the response code, as a string, together with the token the callback returned; the
     * token entry stays null if the callback gave none.
     */
    private static String[] validate(Fixture f, String purchaseToken) {
        final String[] token = new String[1];
        final BillingResult result = f.await(done -> f.client.validateAsync(
                ValidateParams.newBuilder().setPurchaseToken(purchaseToken).build(), (r, t) -> {
                    token[0] = t;
                    done.accept(r);
                }));
        return new String[]{String.valueOf(result.getResponseCode()), token[0]};
    }

    @Test
    public void billingFlowCreatesTheOrderAndReportsThePaymentOutcome() {
        final Fixture f = new Fixture(Fixture.config(ConfigWithoutIntegration.Common.getDefault(),
                ConfigWithoutIntegration.Payments.getDefault().withCustomUserId("user-9"), null));
        f.signIn();
        final ProductDetails gem = f.products(Fixture.GEM).get(0);
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(f.flowParams(gem).productDetailsParamsList)
                .setDeveloperPayload("payload").setObfuscatedAccountId("account").setObfuscatedProfileId("profile")
                .setExternalTransactionId("ext-1").setTrackingId("track_1").build();
        // Screens opened by connecting and signing in are counted first, so only the flow's own
        // screens are compared.
        final int opened = f.host.openedCount();

        final Purchase purchase = paid(f, () -> f.client.launchBillingFlow(f.screen.get(), params));
        // One billing flow opens two screens.
        assertEquals(opened + 2, f.host.openedCount());
        assertEquals(List.of(Fixture.GEM), purchase.getProducts());
        assertEquals("payload", purchase.getDeveloperPayload());
        final long orderId = Long.parseLong(purchase.getOrderId());
        // parse returns an Either whose right side holds the decoded token; its original order id
        // must match the purchase's numeric order id.
        final DecodedPurchaseTokenPrivonor decoded = DecodedPurchaseTokenPrivonor.parse(purchase.getPurchaseToken()).getRight();
        assertEquals(Fixture.GEM, decoded.getSku());
        assertEquals(Optional.of(orderId), decoded.getOriginalOrderId());

        final Map<String, String> custom = new HashMap<>();
        // Every stored parameter is cast to a string value, so a parameter of any other kind fails
        // the test.
        Backend.get().getOrderOptions(orderId).getCustomParameters().getParams()
                .forEach((name, value) -> custom.put(name, ((CustomParameters.Value.String) value).getValue()));
        // Maps each flow field to its parameter name: developer payload to custom_payload, account
        // id to custom_oaid, profile id to custom_opid, external transaction id to custom_etid and
        // tracking id to custom_tid.
        assertEquals(Map.of("custom_user_id", "user-9", "custom_payload", "payload", "custom_oaid", "account",
                "custom_opid", "profile", "custom_etid", "ext-1", "custom_tid", "track_1"), custom);

        // A second flow for the same gem, with no payment armed, must cancel.
        assertCanceled(f, () -> f.client.launchBillingFlow(f.screen.get(), f.flowParams(gem)));
    }

    @Test
    public void tokenFlowsReportThePurchaseOrTheCancellation() {
        final Fixture f = new Fixture();
        final String userToken = f.signIn();
        // The backend creates the payment token for this user; payNextPayment inside paid then
        // settles it.
        final String paidToken = Backend.get().createPaymentToken(Fixture.PROJECT_ID, userToken, Fixture.GEM);
        final Purchase purchase = paid(f, () -> f.client.launchBillingFlow(f.screen.get(),
                BillingFlowTokenParams.Builder.newBuilder().setPaymentToken(paidToken).setDeveloperPayload("payload").build()));
        assertEquals(List.of(Fixture.GEM), purchase.getProducts());
        assertEquals("payload", purchase.getDeveloperPayload());
        assertEquals(Fixture.GEM, DecodedPurchaseTokenPrivonor.parse(purchase.getPurchaseToken()).getRight().getSku());

        final String unpaidToken = Backend.get().createPaymentToken(Fixture.PROJECT_ID, userToken, Fixture.COIN);
        // Same path through the overload that takes the token string and payload, but the coin's
        // payment is never paid.
        assertCanceled(f, () -> f.client.launchBillingFlow(f.screen.get(), unpaidToken, "payload"));
    }

    @Test
    public void validatesOnlyOurTokensOfPaidOrders() {
        final Fixture f = new Fixture();
        final String userToken = f.signIn();
        final Purchase purchase = paid(f, () -> f.client.launchBillingFlow(f.screen.get(), f.flowParams(f.products(Fixture.GEM).get(0))));
        final String[] valid = validate(f, purchase.getPurchaseToken());
        assertEquals("0", valid[0]);
        assertEquals(purchase.getPurchaseToken(), valid[1]);

        // Creates an order that is never paid.
        Backend.get().createPaymentToken(Fixture.PROJECT_ID, userToken, Fixture.GEM);
        // The backend numbers orders in turn: this unpaid one follows the paid one.
        final long unpaidOrderId = Long.parseLong(purchase.getOrderId()) + 1;
        // A token in the client's own format for the unpaid order, so that validation can fail
        // only because the order is unpaid.
        final Purchase unpaid = Purchase.createForPrivonor(NonEmptyString.of(Fixture.GEM).get(),
                Purchase.generateSignature(1, unpaidOrderId), 1, unpaidOrderId, null, null, null, null, null, null).getRight();
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.ITEM_NOT_OWNED), validate(f, unpaid.getPurchaseToken())[0]);

        // A string not in the client's token format gets ERROR and no token back.
        final String[] foreign = validate(f, "GPA.1234-5678");
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.ERROR), foreign[0]);
        assertNull(foreign[1]);
    }
}

/*
 * Runs the billing client under Robolectric against the Fixture host and Backend. It checks
 * builder validation, connection state changes, feature support answers, launchBillingFlow
 * refusals, and what token and product flows report to the purchases updated listener. Helpers
 * wait on the fixture host: awaitSetup until a setup result arrives, payWithoutItem until two more
 * screens have opened after a paid token flow, and update until a given update index exists.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.privonor.android.backend.Backend;
import com.privonor.android.payments.ui.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    /**
     * Ignores every update; used where a builder only needs a non-null listener.
     */
    private static final PurchasesUpdatedListener NO_UPDATES = (result, purchases) -> {};

    /**
     * Both ways of building must refuse with the same message: buildAsync through the failure
     * callback with DEVELOPER_ERROR, and build by throwing IllegalArgumentException.
     */
    private static void assertRefused(BillingClient.Builder builder, String message) {
        final AtomicReference<BillingResult> failure = new AtomicReference<>();
        builder.buildAsync(new IBillingClientCreateListener() {
            @Override
            public void onBillingClientCreateFailed(BillingResult error) {
                failure.set(error);
            }

            @Override
            public void onBillingClientCreated(BillingClient instance) {
                // Reaching this callback fails the test, since every builder passed in lacks a
                // required part.
                throw new AssertionError("Created");
            }
        });
        // failure is read right after buildAsync returns, so the refusal has to be delivered
        // before that call returns; a later delivery leaves it null and this line fails.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, failure.get().getResponseCode());
        assertEquals(message, failure.get().getDebugMessage());
        assertEquals(message, assertThrows(IllegalArgumentException.class, builder::build).getMessage());
    }

    @Test
    public void buildRefusesMissingContextListenerOrConfig() {
        final Context context = RuntimeEnvironment.getApplication();
        // A complete configuration, so each builder below lacks exactly one of context, listener
        // or configuration.
        final Config config = Fixture.config(
                ConfigWithoutIntegration.Common.getDefault(), ConfigWithoutIntegration.Payments.getDefault(), null);
        assertRefused(BillingClient.newBuilder(null).setConfig(config).setListener(NO_UPDATES),
                "A valid Context is required.");
        assertRefused(BillingClient.newBuilder(context).setConfig(config),
                "A valid listener for purchase updates is required.");
        assertRefused(BillingClient.newBuilder(context).setListener(NO_UPDATES),
                "A valid configuration is required.");
    }

    private static BillingResult awaitSetup(Fixture f, AtomicReference<BillingResult> answer) {
        f.host.await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void connectionStatesFollowStartAndEnd() throws Exception {
        final Fixture f = new Fixture();
        final BillingClient client = f.client;
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, client.getConnectionState());
        final AtomicReference<BillingResult> first = new AtomicReference<>();
        final AtomicReference<BillingResult> second = new AtomicReference<>();
        // Reads the client's private field "impl" by reflection; renaming that field makes
        // getDeclaredField throw here.
        final Field impl = BillingClient.class.getDeclaredField("impl");
        impl.setAccessible(true);
        // Holding the implementation's lock keeps the connecting step from finishing in between.
        synchronized (impl.get(client)) {
            client.startConnection(first::set);
            assertEquals(BillingClient.ConnectionState.CONNECTING, client.getConnectionState());
            assertFalse(client.isReady());
            // Called while the first connection is still in progress, so it must get
            // ALREADY_CONNECTING instead of starting a second one.
            client.startConnection(second::set);
        }
        assertEquals(BillingClient.BillingResponseCode.OK, awaitSetup(f, first).getResponseCode());
        // assertSame requires the shared ALREADY_CONNECTING object itself, not just an equal code.
        assertSame(BillingResultHelper.ALREADY_CONNECTING, awaitSetup(f, second));
        assertEquals(BillingClient.ConnectionState.CONNECTED, client.getConnectionState());
        assertTrue(client.isReady());
        f.connect();

        // After endConnection the client is CLOSED for good: starting again answers
        // SERVICE_DISCONNECTED.
        client.endConnection();
        assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
        assertFalse(client.isReady());
        final BillingResult afterEnd = f.await(done -> client.startConnection(done::accept));
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, afterEnd.getResponseCode());
    }

    @Test
    public void featureSupport() {
        final BillingClient client = new Fixture().client;
        // Only PRODUCT_DETAILS is supported; the six listed features are answered
        // FEATURE_NOT_SUPPORTED and an unknown name such as "zzz" DEVELOPER_ERROR.
        assertEquals(BillingClient.BillingResponseCode.OK,
                client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode());
        for (String feature : List.of(BillingClient.FeatureType.BILLING_CONFIG, BillingClient.FeatureType.IN_APP_MESSAGING,
                BillingClient.FeatureType.SUBSCRIPTIONS, BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE,
                BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION, BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY)) {
            // The feature name is the assertion message, so a failure shows which feature gave the
            // wrong answer.
            assertEquals(feature, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
                    client.isFeatureSupported(feature).getResponseCode());
        }
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, client.isFeatureSupported("zzz").getResponseCode());
    }

    @Test
    public void launchBillingFlowRefusals() {
        final Fixture f = new Fixture();
        f.connect();
        final Activity activity = f.screen.get();
        final List<ProductDetails> products = f.products(Fixture.GEM, Fixture.COIN);
        final BillingFlowParams.Builder flow = BillingFlowParams.newBuilder();
        // The same builder is reused; each setProductDetailsParamsList call replaces the earlier
        // list.
        assertSame(BillingResultHelper.EMPTY_SKU_LIST,
                f.client.launchBillingFlow(activity, flow.setProductDetailsParamsList(List.of()).build()));
        // Two products in one flow are refused, as only one item per purchase is allowed.
        assertSame(BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED, f.client.launchBillingFlow(activity,
                flow.setProductDetailsParamsList(List.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(products.get(0)).build(),
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(products.get(1)).build()
                )).build()));
        // A blank token "  " through the string overload gives ERROR, while the params builder
        // below throws for the same token.
        assertEquals(BillingClient.BillingResponseCode.ERROR,
                f.client.launchBillingFlow(activity, "  ", null).getResponseCode());
        assertThrows(IllegalArgumentException.class,
                () -> BillingFlowTokenParams.Builder.newBuilder().setPaymentToken("  ").build());

        f.client.endConnection();
        // Once the connection is ended, both launch overloads answer the shared
        // SERVICE_DISCONNECTED result.
        assertSame(BillingResultHelper.SERVICE_DISCONNECTED, f.client.launchBillingFlow(activity, f.flowParams(products.get(0))));
        assertSame(BillingResultHelper.SERVICE_DISCONNECTED, f.client.launchBillingFlow(activity, "token", null));
    }

    private static void payWithoutItem(Fixture f, String userToken, Boolean override) {
        // null is passed where other payments pass a sku such as Fixture.GEM, giving a payment
        // without an item.
        final String paymentToken = Backend.get().createPaymentToken(Fixture.PROJECT_ID, userToken, null);
        Backend.get().payNextPayment();
        // The count is taken before launching, so the wait below counts only screens this flow
        // opens; two more are expected.
        final int opened = f.host.openedCount();
        assertEquals(BillingClient.BillingResponseCode.OK, f.client.launchBillingFlow(f.screen.get(),
                BillingFlowTokenParams.Builder.newBuilder().setPaymentToken(paymentToken)
                        .setInvokePurchasesUpdatedIfOrderIdMissingOverride(override).build()).getResponseCode());
        f.host.await(() -> f.host.openedCount() >= opened + 2);
    }

    private static BillingResult update(Fixture f, int index) {
        // Waits until the update at index exists; index 1 needs two recorded updates.
        f.host.await(() -> f.updateResults.size() > index);
        return f.updateResults.get(index);
    }

    @Test
    public void tokenFlowWithoutOrderIdUpdatesWhenOverrideOrConfigSaysSo() {
        final Fixture plain = new Fixture();
        String user = plain.signIn();
        // With the override true, a paid payment without an order id gives an OK update with an
        // empty purchase list.
        payWithoutItem(plain, user, true);
        assertEquals(BillingClient.BillingResponseCode.OK, update(plain, 0).getResponseCode());
        assertEquals(List.of(), plain.updatePurchases.get(0));

        // With the override null and the default config, no update is expected; this is checked
        // through the next update being the cancellation and the total staying at 2.
        payWithoutItem(plain, user, null);
        // An unpaid payment after it: its cancellation is the only update that follows.
        final String unpaid = Backend.get().createPaymentToken(Fixture.PROJECT_ID, user, Fixture.GEM);
        plain.client.launchBillingFlow(plain.screen.get(), unpaid, null);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, update(plain, 1).getResponseCode());
        assertEquals(2, plain.updateResults.size());
        plain.client.endConnection();

        final Fixture configured = new Fixture(Fixture.config(ConfigWithoutIntegration.Common.getDefault(),
                ConfigWithoutIntegration.Payments.getDefault().withInvokePurchasesUpdatedForMissingOrderId(true), null));
        user = configured.signIn();
        payWithoutItem(configured, user, null);
        assertEquals(BillingClient.BillingResponseCode.OK, update(configured, 0).getResponseCode());
        assertEquals(List.of(), configured.updatePurchases.get(0));
    }

    @Test
    public void orderStatusPollEndsItemUnavailableWhenAttemptsRunOut() {
        // The pending order status retry profile is overridden so that its attempts run out within
        // the test.
        final Fixture f = new Fixture(Fixture.config(ConfigWithoutIntegration.Common.getDefault(),
                ConfigWithoutIntegration.Payments.getDefault().withPendingOrderStatusQueryRetryProfileOverride(
                        new ConfigWithoutIntegration.Payments.RetryProfile.Uniform(PositiveInteger.of(3), PositiveInteger.of(10))),
                null));
        f.signIn();
        final ProductDetails gem = f.products(Fixture.GEM).get(0);
        f.host.backOutOf(PaymentActivity.class);
        // Launching still answers OK; the failure arrives afterwards as an update.
        assertEquals(BillingClient.BillingResponseCode.OK, f.client.launchBillingFlow(f.screen.get(), f.flowParams(gem)).getResponseCode());
        // awaitUpdate returns the index of the awaited update, which is then read from
        // updateResults.
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, f.updateResults.get(f.awaitUpdate()).getResponseCode());
    }
}

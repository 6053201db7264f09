package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.val;

/**
 * Billing client facade. Every call is delegated to the implementation created by {@link Builder}.
 */
@SuppressWarnings("unused")
public class BillingClient {
    private final IBillingClientImpl impl;

    /**
     * Private, so inside this class only Builder.buildAsync creates instances, and always around
     * an implementation the factory returned.
     */
    private BillingClient(IBillingClientImpl impl) {
        this.impl = impl;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Package-private, so callers outside com.privonor.android.mobile cannot acknowledge purchases
     * through this facade.
     */
    void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        impl.acknowledgePurchase(params, responseListener);
    }

    /**
     * Consumes a purchase.
     * <p>
     * The result is returned through {@link ConsumeResponseListener}.
     */
    public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
        impl.consumeAsync(consumeParams, listener);
    }

    /**
     * Ends the connection to the billing client.
     */
    public void endConnection() {
        impl.endConnection();
    }

    public void getAuthenticationToken(IAuthenticationTokenCallback authenticationTokenCallback) {
        impl.getAuthenticationToken(authenticationTokenCallback);
    }

    /**
     * Package-private like acknowledgePurchase; only code in this package can request the billing
     * configuration.
     */
    void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        impl.getBillingConfigAsync(params, listener);
    }

    /**
     * Gets the connection state of the billing client.
     *
     * @return The connection state; {@link ConnectionState#CLOSED} when no other state applies.
     */
    public @BillingClient.ConnectionState int getConnectionState() {
        // The checks run in this order and the first true one decides the result; a state that
        // reports none of the three maps to CLOSED.
        val state = impl.getBillingConnectionState();
        if (state.isDisconnected()) {
            return BillingClient.ConnectionState.DISCONNECTED;
        }
        if (state.isConnecting()) {
            return BillingClient.ConnectionState.CONNECTING;
        }
        if (state.isConnected()) {
            return BillingClient.ConnectionState.CONNECTED;
        }
        return BillingClient.ConnectionState.CLOSED;
    }

    /**
     * Checks support for the specified feature.
     *
     * @param feature the feature. Possible values are:
     *     <ul>
     *       <li>{@link FeatureType#IN_APP_MESSAGING IN_APP_MESSAGING}
     *       <li>{@link FeatureType#SUBSCRIPTIONS SUBSCRIPTIONS}
     *       <li>{@link FeatureType#SUBSCRIPTIONS_UPDATE SUBSCRIPTIONS_UPDATE}
     *       <li>{@link FeatureType#PRICE_CHANGE_CONFIRMATION PRICE_CHANGE_CONFIRMATION}
     *       <li>{@link FeatureType#PRODUCT_DETAILS PRODUCT_DETAILS}
     *       <li>{@link FeatureType#BILLING_CONFIG BILLING_CONFIG}
     * </ul>
     *
     * @return the result as {@link BillingResult}
     */
    public BillingResult isFeatureSupported(@FeatureType String feature) {
        return impl.isFeatureSupported(feature);
    }

    /**
     * Checks if a billing connection is currently established.
     *
     * @return true if connected.
     */
    public boolean isReady() {
        // CONNECTING counts as not ready; only a fully established connection returns true.
        return getConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    /**
     * Launches the billing flow for a purchase.
     *
     * @param activity the activity to launch the flow from
     * @param params the configuration parameters for the purchase
     *
     * @return the result code of launchBillingFlow
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return impl.launchBillingFlow(activity, params);
    }

    /**
     * Launches the billing flow for a token-based payment using the specified parameters.
     *
     * @param activity the activity to launch the flow from
     * @param params the configuration parameters for the token-based payment
     *
     * @return the result code of launchBillingFlow
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowTokenParams params) {
        return impl.launchBillingFlow(activity, params);
    }

    /**
     * Launches the billing flow for a token-based payment.
     *
     * @param activity the activity to launch the flow from
     * @param paymentToken a payment token
     * @param developerPayload a developer payload that is passed along with a purchase operation (optional)
     *
     * @return the result code of launchBillingFlow, or an error result if the parameters are invalid
     */
    public BillingResult launchBillingFlow(Activity activity, String paymentToken, String developerPayload) {
        try {
            // build() throws IllegalArgumentException for a null or blank token; the catch below
            // turns that into an error result.
            val billingFlowParams = BillingFlowTokenParams.Builder.newBuilder()
                    .setPaymentToken(paymentToken)
                    .setDeveloperPayload(developerPayload)
                    .build();
            return impl.launchBillingFlow(activity, billingFlowParams);
        } catch (Exception e) {
            // Every Exception, whether from building the params or from the implementation,
            // becomes a BillingResult, so this overload reports failures through its return value
            // rather than by throwing.
            val error = Error.of(e, "Failed to launch a token based billing flow (token=%s)", paymentToken);
            return error.toBillingResult();
        }
    }

    /**
     * Use this method to get details for a list of product identifiers. This method returns the
     * result through ProductDetailsResponseListener.
     *
     * @param queryProductDetailsParams instance of <code>QueryProductDetailsParams</code>
     * @param listener instance of <code>ProductDetailsResponseListener</code>
     */
    public void queryProductDetailsAsync(
            QueryProductDetailsParams queryProductDetailsParams,
            ProductDetailsResponseListener listener
    ) {
        impl.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * Gets the previous one-time and subscription purchases of the user.
     *
     * @param queryPurchaseHistoryParams configuration parameters for the purchase history query
     * @param purchaseHistoryResponseListener a listener to be notified when the purchase history
     *                                        query completes
     */
    void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams queryPurchaseHistoryParams, PurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        impl.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, purchaseHistoryResponseListener);
    }

    /**
     * Gets purchases details for the items bought within your app.
     *
     * @param params configuration parameters
     * @param listener a listener notified with the query result
     */
    public void queryPurchasesAsync(
            QueryPurchasesParams params,
            PurchasesResponseListener listener
    ) {
        impl.queryPurchasesAsync(params, listener);
    }

    /**
     * Establish a connection to the billing client.
     * <p>
     * Use the provided listener to be notified when setup is complete.
     *
     * @param listener to be notified when setup is complete.
     */
    public void startConnection(BillingClientStateListener listener) {
        impl.startConnection(listener);
    }

    /**
     * Validates one-time and subscription purchases asynchronously.
     *
     * @param params configuration parameters for the validation of a one-time or subscription purchase
     * @param validateResponseListener a listener to be notified when the validation completes
     */
    public void validateAsync(ValidateParams params, ValidateResponseListener validateResponseListener) {
        impl.validateAsync(params, validateResponseListener);
    }

    /**
     * Feature types that can be queried.
     *
     * @see #isFeatureSupported
     */
    @StringDef({
            // Lint accepts only these values where @FeatureType is applied, for example on
            // isFeatureSupported.
            FeatureType.BILLING_CONFIG,
            FeatureType.IN_APP_MESSAGING,
            FeatureType.PRICE_CHANGE_CONFIRMATION,
            FeatureType.PRODUCT_DETAILS,
            FeatureType.SUBSCRIPTIONS,
            FeatureType.SUBSCRIPTIONS_UPDATE,
    })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FeatureType {
        /**
         * Feature constant string: Querying product list.
         *
         * @see #isFeatureSupported
         */
        String PRODUCT_DETAILS = "fff";

        /**
         * Feature constant string: Getting a billing configuration.
         *
         * @see #isFeatureSupported
         */
        String BILLING_CONFIG = "ggg";
        /**
         * Feature constant string: In-App Messaging.
         *
         * @see #isFeatureSupported
         */
        String IN_APP_MESSAGING = "bbb";
        /**
         * Feature constant string: Subscriptions.
         *
         * @see #isFeatureSupported
         */
        String SUBSCRIPTIONS = "subscriptions";
        /**
         * Feature constant string: Subscription updating.
         *
         * @see #isFeatureSupported
         */
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        /**
         * Feature constant string: Price change confirmation dialog.
         *
         * @see #isFeatureSupported
         */
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";

        /**
         * Feature constant string: Alternative billing only.
         *
         * @see #isFeatureSupported
         */
        String ALTERNATIVE_BILLING_ONLY = "jjj";
    }

    /**
     * Response codes returned by BillingClient methods.
     */
    @IntDef({
            // The codes are not contiguous: they run from -1 to 8 and then jump to 12, so do not
            // iterate over them or index arrays by them.
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.OK,
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR,
            BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingResponseCode.ITEM_NOT_OWNED,
            BillingResponseCode.NETWORK_ERROR,
    })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BillingResponseCode {
        /**
         * FEATURE NOT SUPPORTED: Requested feature is not supported.
         */
        int FEATURE_NOT_SUPPORTED = -2;

        /**
         * SERVICE DISCONNECTED: The client is not connected. Try calling startConnection.
         */
        int SERVICE_DISCONNECTED = -1;

        /**
         * OK: Success
         */
        int OK = 0;

        /**
         * USER CANCELED: User pressed back or canceled a dialog
         */
        int USER_CANCELED = 1;

        /**
         * SERVICE UNAVAILABLE: The service is unavailable
         */
        int SERVICE_UNAVAILABLE = 2;

        /**
         * BILLING UNAVAILABLE: Billing is not available
         */
        int BILLING_UNAVAILABLE = 3;

        /**
         * ITEM UNAVAILABLE: Requested product is not available for purchase
         */
        int ITEM_UNAVAILABLE = 4;

        /**
         * DEVELOPER ERROR: Library developer error (wrong use of API)
         */
        int DEVELOPER_ERROR = 5;

        /**
         * ERROR: Fatal error during the execution of the API action
         */
        int ERROR = 6;

        /**
         * ITEM ALREADY OWNED: Failure to purchase since the item is already owned
         */
        int ITEM_ALREADY_OWNED = 7;

        /**
         * ITEM NOT OWNED: Failure to consume since the item is not owned
         */
        int ITEM_NOT_OWNED = 8;

        /**
         * NETWORK ERROR: Network connection is down.
         */
        int NETWORK_ERROR = 12;
    }

    /** Billing client connection states. */
    @IntDef({
            // The numeric values are fixed by the constants below, not by the order of this list;
            // getConnectionState returns them.
            ConnectionState.DISCONNECTED,
            ConnectionState.CONNECTING,
            ConnectionState.CONNECTED,
            ConnectionState.CLOSED,
    })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ConnectionState {
        /** The billing client is connected. */
        int CONNECTED = 2;
        /** The billing client is closed. */
        int CLOSED = 3;
        /** The billing client is connecting. */
        int CONNECTING = 1;
        /** The billing client is disconnected. */
        int DISCONNECTED = 0;
    }

    /** Product types that can be queried. */
    @StringDef({
            // TYPE_USE target lets @ProductType be placed on type uses, not only on parameters and
            // fields.
            ProductType.INAPP,
            ProductType.SUBS,
            ProductType.PLAY_PASS_SUBS,
    })
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE_USE)
    public @interface ProductType {
        /**
         * Product constant string: one-time product.
         *
         * @see #queryProductDetailsAsync(QueryProductDetailsParams, ProductDetailsResponseListener)
         */
        String INAPP = "inapp";

        /**
         * Product constant string: subscriptions product.
         *
         * @see #queryProductDetailsAsync(QueryProductDetailsParams, ProductDetailsResponseListener)
         */
        String SUBS = "subs";

        /**
         * Product constant string: Play Pass subscriptions product.
         *
         * @see #queryProductDetailsAsync(QueryProductDetailsParams, ProductDetailsResponseListener)
         */
        String PLAY_PASS_SUBS = "play_pass_subs";
    }

    public static final class Builder {
        private final Context context;
        /**
         * Both flags start from the class defaults. buildAsync refuses to build when either one is
         * false.
         */
        private boolean pendingPurchasesEnabled = DEFAULT_PENDING_PURCHASES_ENABLED;
        private boolean externalPurchasingEnabled = DEFAULT_EXTERNAL_PURCHASING_ENABLED;
        private Config config;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public BillingClient build() throws IllegalArgumentException {
            // Left carries the creation failure and Right the client. build() is a blocking
            // wrapper around buildAsync.
            val future = new CompletableFuture<Either<BillingResult, BillingClient>>();
            buildAsync(new IBillingClientCreateListener() {
                @Override
                public void onBillingClientCreateFailed(BillingResult error) {
                    FutureUtils.completeAsLeft(future, error);
                }

                @Override
                public void onBillingClientCreated(BillingClient instance) {
                    FutureUtils.completeAsRight(future, instance);
                }
            });
            try {
                // Blocks the calling thread for up to ASYNC_BUILD_TIMEOUT_IN_SECS * 1000 ms, which
                // is 30f * 1000f = 30000 ms with the current constant.
                val either = future.get(
                        (long)(BillingClient.ASYNC_BUILD_TIMEOUT_IN_SECS * 1000f),
                        TimeUnit.MILLISECONDS
                );

                if (either.isLeft()) {
                    // The failure's debug message becomes the exception text, so validation errors
                    // from buildAsync reach the caller unchanged.
                    throw new IllegalArgumentException(either.getLeft().getDebugMessage());
                } else {
                    return either.getRight();
                }
            } catch (TimeoutException timeoutException) {
                throw new IllegalArgumentException(
                        "Billing client creation has been going on for too long."
                );
            } catch (ExecutionException | InterruptedException executionException) {
                // errorD writes only when the DEBUG level is allowed. Otherwise the cause is not
                // logged, and the caller sees just the generic message below.
                Logger.errorD("An exception has occurred, while building a billing client", executionException);
                throw new IllegalArgumentException(
                        "Billing client creation has encountered an internal unrecoverable error."
                );
            }
        }

        /**
         * The parameter named listener receives creation results; this.listener is the
         * purchase-updates listener checked further down. The checks run in a fixed order, and the
         * first failure goes to the listener on the calling thread, with no client created.
         */
        public void buildAsync(IBillingClientCreateListener listener) {
            BillingResult error;
            if (context == null) {
                error = BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "A valid Context is required."
                );
                listener.onBillingClientCreateFailed(error);
            } else if (!pendingPurchasesEnabled) {
                error = BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "Pending purchases for one-time products must be enabled."
                );
                listener.onBillingClientCreateFailed(error);
            } else if (!externalPurchasingEnabled) {
                error = BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "External purchasing must be enabled using `Builder.enableExternalPurchasing()`."
                );
                listener.onBillingClientCreateFailed(error);
            } else if (this.listener == null) {
                error = BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "A valid listener for purchase updates is required."
                );
                listener.onBillingClientCreateFailed(error);
            } else if (config == null) {
                error = BillingResult.create(
                        BillingResponseCode.DEVELOPER_ERROR,
                        "A valid configuration is required."
                );
                listener.onBillingClientCreateFailed(error);
            } else {
                // Every build gets its own ThreadPool. Its executor is handed both to the
                // implementation and to the completion callback below.
                val threadPool = new ThreadPool();

                val promise = BillingClientFactory.create(new BillingClientImplArgs(
                        this.config, context, threadPool, this.listener
                ));
                // The factory's failure goes straight to onBillingClientCreateFailed. On success
                // the implementation is wrapped in a new BillingClient before
                // onBillingClientCreated is called.
                FutureUtils.ifCompleted(
                        promise,
                        either -> either.voidFold(listener::onBillingClientCreateFailed, impl -> listener.onBillingClientCreated(new BillingClient(impl))),
                        threadPool.getExecutorService()
                );
            }
        }

        /** Enables external purchasing. */
        Builder enableExternalPurchasing() {
            this.externalPurchasingEnabled = true;
            return this;
        }

        /** Enables support for pending purchases of one-time products. */
        Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }

        /**
         * Kept only as an alias: it has exactly the same effect as setConfig.
         */
        @Deprecated(forRemoval = true)
        Builder setCustomConfig(Config config) {
            return setConfig(config);
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }
    }

    /**
     * Used only by build(); the value is converted to milliseconds there.
     */
    private static final float ASYNC_BUILD_TIMEOUT_IN_SECS = 30f;

    /**
     * Because these defaults are true, the pending and external purchasing checks in buildAsync
     * pass unless a flag is changed to false.
     */
    private static final boolean DEFAULT_PENDING_PURCHASES_ENABLED = true;
    private static final boolean DEFAULT_EXTERNAL_PURCHASING_ENABLED = true;
}

/*
 * Abstract base for the billing client implementations: it keeps the creation arguments and gives
 * subclasses the config, context and purchases-updated listener through protected getters.
 * Launching a billing flow and checking a feature return a BillingResult directly, while the
 * query, acknowledge, consume and validate operations report through the listener they are handed,
 * as do startConnection and getAuthenticationToken.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * What BillingClient delegates to. BillingClientFactory creates the implementation that fits the
 * configured integration.
 */
abstract class IBillingClientImpl {

    /**
     * Set once in the constructor and only read through the getters below, so every call sees the
     * same config, context and listener.
     */
    private final BillingClientImplArgsBase<ConfigWithoutIntegration> args;

    IBillingClientImpl(@NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        this.args = args;
    }

    protected @NonNull ConfigWithoutIntegration getConfig() { return args.getConfig(); }

    protected @NonNull Context getContext() { return args.getContext(); }

    protected @NonNull PurchasesUpdatedListener getListener() { return args.getListener(); }

    /**
     * Delegates to MainThreadScheduler, so the runnable runs on the main looper later, never
     * inline, even when called from the main thread.
     */
    protected void scheduleOnMainThread(@NonNull Runnable runnable) {
        MainThreadScheduler.schedule(runnable);
    }

    public abstract @NonNull BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams billingFlowParams);

    public abstract @NonNull BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params);

    public abstract void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(@NonNull ConsumeParams params, ConsumeResponseListener listener);

    public abstract void validateAsync(@NonNull ValidateParams params, ValidateResponseListener listener);

    public abstract void endConnection();

    /**
     * The params object carries no values.
     */
    public abstract void getBillingConfigAsync(@NonNull GetBillingConfigParams params, BillingConfigResponseListener listener);

    public abstract void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener);

    public abstract void queryPurchasesAsync(@NonNull QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void startConnection(@NonNull BillingClientStateListener listener);

    public abstract @NonNull IBillingConnectionState getBillingConnectionState();

    /**
     * Takes one of the BillingClient.FeatureType constants.
     */
    public abstract @NonNull BillingResult isFeatureSupported(@NonNull @BillingClient.FeatureType String feature);

    public abstract void getAuthenticationToken(IAuthenticationTokenCallback callback);
}

// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Project settings sent with an order: UI, payment method, return URL, redirect policy, external
 * transaction id, solution and token settings.
 */
public final class PaymentProjectSettings {
    private final UiProjectSetting ui;
    private final Integer paymentMethod;
    private final String returnUrl;
    private final SettingsRedirectPolicy redirectPolicy;
    private final String externalId;
    private final Solution solution;
    private final SDKTokenSettings sdkTokenSettings;

    public PaymentProjectSettings(
            @NonNull UiProjectSetting ui,
            @Nullable Integer paymentMethod,
            @NonNull String returnUrl,
            @NonNull SettingsRedirectPolicy redirectPolicy,
            @Nullable String externalId,
            @Nullable Solution solution,
            @Nullable SDKTokenSettings sdkTokenSettings
    ) {
        this.ui = ui;
        this.paymentMethod = paymentMethod;
        this.returnUrl = returnUrl;
        this.redirectPolicy = redirectPolicy;
        this.externalId = externalId;
        this.solution = solution;
        this.sdkTokenSettings = sdkTokenSettings;
    }

    public @NonNull UiProjectSetting getUi() {
        return ui;
    }

    public @Nullable Integer getPaymentMethod() {
        return paymentMethod;
    }

    public @NonNull String getReturnUrl() {
        return returnUrl;
    }

    public @NonNull SettingsRedirectPolicy getRedirectPolicy() {
        return redirectPolicy;
    }

    public @Nullable String getExternalId() {
        return externalId;
    }

    public @Nullable Solution getSolution() {
        return solution;
    }

    public @Nullable SDKTokenSettings getSdkTokenSettings() {
        return sdkTokenSettings;
    }
}

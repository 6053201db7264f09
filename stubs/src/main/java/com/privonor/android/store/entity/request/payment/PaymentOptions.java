// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.Nullable;

/**
 * Options an order is created with.
 */
public final class PaymentOptions {
    private final String currency;
    private final String locale;
    private final String country;
    private final boolean isSandbox;
    private final PaymentProjectSettings settings;
    private final CustomParameters customParameters;
    private final TrackingId trackingId;

    public PaymentOptions(
            @Nullable String currency,
            @Nullable String locale,
            @Nullable String country,
            boolean isSandbox,
            @Nullable PaymentProjectSettings settings,
            @Nullable CustomParameters customParameters,
            @Nullable TrackingId trackingId
    ) {
        this.currency = currency;
        this.locale = locale;
        this.country = country;
        this.isSandbox = isSandbox;
        this.settings = settings;
        this.customParameters = customParameters;
        this.trackingId = trackingId;
    }

    public @Nullable String getCurrency() {
        return currency;
    }

    public @Nullable String getLocale() {
        return locale;
    }

    public @Nullable String getCountry() {
        return country;
    }

    public boolean isSandbox() {
        return isSandbox;
    }

    public @Nullable PaymentProjectSettings getSettings() {
        return settings;
    }

    public @Nullable CustomParameters getCustomParameters() {
        return customParameters;
    }

    public @Nullable TrackingId getTrackingId() {
        return trackingId;
    }
}

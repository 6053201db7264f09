/*
 * Immutable parameters for a token-based billing flow, created only through the nested Builder
 * since the constructor is private. The builder collects raw values, and build() trims and checks
 * the payment token before creating an instance; the developer payload and the override flag are
 * passed through unchecked and may stay null. BillingClient's three-argument launchBillingFlow
 * uses this builder and turns a thrown IllegalArgumentException into an error result.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

public final class BillingFlowTokenParams {
    /**
     * Holds the token after trimming; build() refuses to create an instance without one, so
     * getPaymentToken always has a value to return.
     */
    private final NonEmptyString paymentTokenNe;
    private final String developerPayload;
    private final Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;

    private BillingFlowTokenParams(
            NonEmptyString paymentToken,
            String developerPayload,
            Boolean invokePurchasesUpdatedIfOrderIdMissingOverride
    ) {
        this.paymentTokenNe = paymentToken;
        this.developerPayload = developerPayload;
        this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    @Nullable
    public String getDeveloperPayload() {
        return this.developerPayload;
    }

    /**
     * Returns null when the builder's setter was never called, leaving the choice to whoever reads
     * it.
     */
    @Nullable
    public Boolean getInvokePurchasesUpdatedIfOrderIdMissingOverride() {
        return this.invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    @NonNull
    public String getPaymentToken() {
        return this.paymentTokenNe.getString();
    }

    public static class Builder {
        private String paymentToken;
        private String developerPayload;
        private Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;

        private Builder() {
        }

        public static Builder newBuilder(){
            return new Builder();
        }

        @NonNull
        public BillingFlowTokenParams build() throws IllegalArgumentException {
            // Trimming happens before the check, so "  abc " is stored as "abc"; a null token is
            // handed on as null instead of being trimmed.
            Optional<NonEmptyString> paymentTokenNe = NonEmptyString.of(this.paymentToken != null ? this.paymentToken.trim() : null);
            // A rejected token throws here rather than yielding an instance with no token.
            if (paymentTokenNe.isEmpty()) {
                throw new IllegalArgumentException("Payment token is required");
            }

            return new BillingFlowTokenParams(
                    paymentTokenNe.get(),
                    this.developerPayload,
                    this.invokePurchasesUpdatedIfOrderIdMissingOverride
            );
        }

        @NonNull
        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setInvokePurchasesUpdatedIfOrderIdMissingOverride(Boolean invokePurchasesUpdatedIfOrderIdMissingOverride) {
            this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;
            return this;
        }

        @NonNull
        public Builder setPaymentToken(String paymentToken) {
            this.paymentToken = paymentToken;
            return this;
        }
    }
}

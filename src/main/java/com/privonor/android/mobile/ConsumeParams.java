/*
 * Holds the token of a purchase to consume. Instances are made only through Builder, whose build
 * throws IllegalArgumentException for a null or empty token, so every instance carries a non-empty
 * token.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Parameters of {@link BillingClient#consumeAsync}: the token of the purchase to consume.
 */
public final class ConsumeParams {
    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static @NonNull Builder newBuilder() {
        return new Builder();
    }

    public @NonNull String getPurchaseToken() {
        return this.purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        @NonNull
        public ConsumeParams build() throws IllegalArgumentException {
            // The null check comes first so that isEmpty never runs on null. A token made of
            // spaces, such as " " of length 1, passes this check.
            if (this.purchaseToken == null || this.purchaseToken.isEmpty()) {
                throw new IllegalArgumentException("Purchase token is required");
            }
            return new ConsumeParams(this.purchaseToken);
        }

        @NonNull
        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}

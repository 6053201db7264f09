/*
 * Holds the purchase token of a validation request; the builder refuses a null or empty token when
 * build is called, so a ValidateParams never has either.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Parameters of {@link BillingClient#validateAsync}: the token of the purchase to validate.
 */
public final class ValidateParams {
    private final String purchaseToken;

    private ValidateParams(String purchaseToken) {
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
        public ValidateParams build() throws IllegalArgumentException {
            // A token made of spaces passes, because only emptiness is checked and nothing is
            // trimmed.
            if (this.purchaseToken == null || this.purchaseToken.isEmpty()) {
                throw new IllegalArgumentException("Purchase token is required");
            }
            return new ValidateParams(this.purchaseToken);
        }

        @NonNull
        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}

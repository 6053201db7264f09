/*
 * Holds the values for starting a purchase, built through a builder that checks only that a
 * product list was set and then freezes a copy of it; ProductDetailsParams wraps one
 * ProductDetails in the same way. The fields are package-visible, and BillingFlowParams has no
 * getters, so the implementation reads them directly. Builders stay mutable after build, so a
 * later build on the same builder makes its own copy of the list.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parameters of {@link BillingClient#launchBillingFlow(android.app.Activity, BillingFlowParams)}:
 * the product to buy and the optional values sent along with its order.
 */
public final class BillingFlowParams {
    /**
     * May be empty; the implementation answers an empty list, or one of two or more products,
     * with an error.
     */
    final List<ProductDetailsParams> productDetailsParamsList;
    /**
     * These values are stored exactly as set, with no format or length checks; paymentMethodId is
     * a boxed Integer, so unset stays distinct from zero.
     */
    final String developerPayload;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;
    final Integer paymentMethodId;
    final String externalTransactionId;
    final String trackingId;
    final String externalTransactionToken;

    /**
     * Private, so only Builder.build creates instances, and the list it receives is already the
     * unmodifiable copy.
     */
    private BillingFlowParams(
            List<ProductDetailsParams> productDetailsParamsList,
            String developerPayload,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            Integer paymentMethodId,
            String externalTransactionId,
            String trackingId,
            String externalTransactionToken
    ) {
        this.productDetailsParamsList = productDetailsParamsList;
        this.developerPayload = developerPayload;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.paymentMethodId = paymentMethodId;
        this.externalTransactionId = externalTransactionId;
        this.trackingId = trackingId;
        this.externalTransactionToken = externalTransactionToken;
    }

    /**
     * Each call returns a new builder with every value unset.
     */
    public static @NonNull Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Null until setProductDetailsParamsList is called; until then this list is the caller's
         * own list, not a copy.
         */
        private List<ProductDetailsParams> productDetailsParamsList;
        private String developerPayload;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private Integer paymentMethodId;
        private String externalTransactionId;
        private String trackingId;
        private String externalTransactionToken;

        private Builder() {
        }

        /**
         * Only the product list is required; every other value may be null. The list is copied.
         */
        @NonNull
        public BillingFlowParams build() throws IllegalArgumentException {
            // Only null is rejected. For example, build() after setProductDetailsParamsList(new
            // ArrayList<>()) succeeds, while build() without the setter throws.
            if (this.productDetailsParamsList == null) {
                throw new IllegalArgumentException("Product details params list is required");
            }
            // The unmodifiable wrapper makes the stored list throw UnsupportedOperationException
            // on add or remove; the elements are the same ProductDetailsParams objects the caller
            // passed.
            return new BillingFlowParams(
                    Collections.unmodifiableList(new ArrayList<>(this.productDetailsParamsList)),
                    this.developerPayload,
                    this.obfuscatedAccountId,
                    this.obfuscatedProfileId,
                    this.paymentMethodId,
                    this.externalTransactionId,
                    this.trackingId,
                    this.externalTransactionToken
            );
        }

        /**
         * Each setter returns this for chaining; calling it again replaces the value, and null
         * clears it.
         */
        @NonNull
        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setExternalTransactionId(@Nullable String externalTransactionId) {
            this.externalTransactionId = externalTransactionId;
            return this;
        }

        @NonNull
        public Builder setExternalTransactionToken(@Nullable String externalTransactionToken) {
            this.externalTransactionToken = externalTransactionToken;
            return this;
        }

        @NonNull
        public Builder setObfuscatedAccountId(@Nullable String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        @NonNull
        public Builder setObfuscatedProfileId(@Nullable String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        @NonNull
        public Builder setPaymentMethodId(@Nullable Integer paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
            return this;
        }

        @NonNull
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            // Keeps the caller's list by reference until build copies it, so edits to that list
            // made before build still take effect.
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        @NonNull
        public Builder setTrackingId(@Nullable String trackingId) {
            this.trackingId = trackingId;
            return this;
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        /**
         * Reached only from Builder.build after its null check, so productDetails is never null
         * here.
         */
        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static @NonNull Builder newBuilder() {
            return new Builder();
        }

        /**
         * Returns the same ProductDetails object that was passed to the builder, not a copy.
         */
        public @NonNull ProductDetails getProductDetails() {
            return this.productDetails;
        }

        public static final class Builder {
            private ProductDetails productDetails;

            private Builder() {
            }

            @NonNull
            public ProductDetailsParams build() throws IllegalArgumentException {
                // For example, newBuilder().build() throws here because setProductDetails was
                // never called.
                if (this.productDetails == null) {
                    throw new IllegalArgumentException("Product details are required");
                }
                return new ProductDetailsParams(this.productDetails);
            }

            @NonNull
            public Builder setProductDetails(ProductDetails productDetails) {
                // Null is accepted here and rejected only when build runs.
                this.productDetails = productDetails;
                return this;
            }
        }
    }
}

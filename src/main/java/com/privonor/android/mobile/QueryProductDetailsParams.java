/*
 * Carries the non-empty list of products for a product details query, made through nested builders
 * that refuse a missing list or product ID. build copies the list into an unmodifiable one.
 * getSignature reduces it to its product IDs inside Signature, a value type whose equality and
 * hash follow that list, so two queries for the same IDs in the same order compare equal.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Parameters of {@link BillingClient#queryProductDetailsAsync}: the products to get details for.
 */
public final class QueryProductDetailsParams {
    /**
     * Always the unmodifiable copy made by Builder.build, since the constructor is private.
     */
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static @NonNull Builder newBuilder() {
        return new Builder();
    }

    public @NonNull List<Product> getProductList() {
        return this.productList;
    }

    /**
     * Equal for queries of the same product IDs in the same order, so identical queries in flight
     * can share one request.
     */
    @NonNull Signature getSignature() {
        // Products "gem" and "coin" give the signature [gem,coin]; "coin" then "gem" gives a
        // different one, because List.equals depends on order.
        return new Signature(productList.stream().map(Product::getProductId).collect(Collectors.toList()));
    }

    public static final class Builder {
        private List<Product> productList;

        private Builder() {
        }

        /**
         * The list is copied, so later changes to the given list do not reach the params.
         */
        @NonNull
        public QueryProductDetailsParams build() throws IllegalArgumentException {
            // Only the list itself is checked here; each Product already had its ID checked by its
            // own builder.
            if (this.productList == null || this.productList.isEmpty()) {
                throw new IllegalArgumentException("Product list is required");
            }
            return new QueryProductDetailsParams(Collections.unmodifiableList(new ArrayList<>(this.productList)));
        }

        @NonNull
        public Builder setProductList(List<Product> productList) {
            // Only the reference is kept, so changes to the list up to the call to build are still
            // seen.
            this.productList = productList;
            return this;
        }
    }

    public static final class Product {
        private final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static @NonNull Builder newBuilder() {
            return new Builder();
        }

        public @NonNull String getProductId() {
            return this.productId;
        }

        public static final class Builder {
            private String productId;

            private Builder() {
            }

            @NonNull
            public Product build() throws IllegalArgumentException {
                // Only null and "" are refused; an ID made of spaces passes, since nothing is
                // trimmed.
                if (this.productId == null || this.productId.isEmpty()) {
                    throw new IllegalArgumentException("Product ID is required");
                }
                return new Product(this.productId);
            }

            @NonNull
            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }
        }
    }

    /**
     * Value over the requested product IDs, used as a cache key.
     */
    static final class Signature {
        private final List<String> productIds;

        Signature(@NonNull List<String> productIds) {
            // getSignature passes in a fresh list collected from the products, so no other code
            // changes it.
            this.productIds = productIds;
        }

        @Override
        public boolean equals(Object other) {
            // Equal only to another Signature whose ID list is equal element by element and in the
            // same order.
            return other instanceof Signature && productIds.equals(((Signature) other).productIds);
        }

        @Override
        public int hashCode() {
            return productIds.hashCode();
        }

        @Override
        public @NonNull String toString() {
            // IDs "gem" and "coin" print as [gem,coin].
            return "[" + String.join(",", productIds) + "]";
        }
    }
}

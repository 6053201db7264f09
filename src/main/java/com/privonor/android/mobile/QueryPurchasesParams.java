package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Parameters of {@link BillingClient#queryPurchasesAsync}. It has no values: all owned purchases
 * are queried.
 */
public final class QueryPurchasesParams {

    private QueryPurchasesParams() {
    }

    public static @NonNull Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        @NonNull
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}

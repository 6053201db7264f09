/*
 * Fixes the base's config type to the full Config, which still holds the integration, so
 * BillingClientFactory can read it before building the implementation.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The arguments BillingClient.Builder hands to BillingClientFactory, with the full Config.
 */
final class BillingClientImplArgs extends BillingClientImplArgsBase<Config> {

    BillingClientImplArgs(
            @NonNull Config config,
            @NonNull Context context,
            @NonNull ThreadPool threadPool,
            @NonNull PurchasesUpdatedListener listener
    ) {
        super(config, context, threadPool, listener);
    }
}

/*
 * Holds the four values an implementation is built with, each set once in final fields. The type
 * parameter lets the factory's input carry a full Config while the implementation sees only
 * ConfigWithoutIntegration.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * What an implementation is built with: the configuration, the context, the client's thread pool
 * and the purchase-updates listener.
 */
class BillingClientImplArgsBase<C extends ConfigWithoutIntegration> {

    private final C config;
    private final Context context;
    private final ThreadPool threadPool;
    private final PurchasesUpdatedListener listener;

    BillingClientImplArgsBase(
            @NonNull C config,
            @NonNull Context context,
            @NonNull ThreadPool threadPool,
            @NonNull PurchasesUpdatedListener listener
    ) {
        this.config = config;
        this.context = context;
        this.threadPool = threadPool;
        this.listener = listener;
    }

    /**
     * The getters return the stored references as given, with no copying.
     */
    @NonNull C getConfig() { return config; }

    @NonNull Context getContext() { return context; }

    @NonNull ThreadPool getThreadPool() { return threadPool; }

    @NonNull PurchasesUpdatedListener getListener() { return listener; }
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executor of one billing client: a cached pool of daemon threads, so an unclosed client does
 * not keep the process alive.
 */
final class ThreadPool {
    private static final AtomicInteger POOL_COUNT = new AtomicInteger();

    private final ExecutorService executorService;

    ThreadPool() {
        final int poolId = POOL_COUNT.incrementAndGet();
        final AtomicInteger threadCount = new AtomicInteger();
        this.executorService = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "privonor-billing-" + poolId + "-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @NonNull ExecutorService getExecutorService() {
        return executorService;
    }
}

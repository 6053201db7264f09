package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

final class MainThreadScheduler {

    private MainThreadScheduler() {
    }

    /**
     * Posts the runnable to the main looper; it always runs later, even when called on the main
     * thread.
     */
    static void schedule(@NonNull Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks whether the app has a resumed activity, by counting resumes and pauses. Activities
 * resumed before the monitor was made are seen from their next pause or resume on.
 */
final class FocusMonitor {
    private final AtomicInteger resumedCount = new AtomicInteger();

    FocusMonitor(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                resumedCount.incrementAndGet();
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // Never below 0: an activity resumed before registering can still pause.
                resumedCount.updateAndGet(count -> Math.max(0, count - 1));
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * True while at least one of the app's activities is resumed. Safe on any thread.
     */
    boolean hasFocus() {
        return resumedCount.get() > 0;
    }
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Measures the time since it was made (or last restarted). It starts when constructed.
 */
final class StartStopWatch {
    private volatile long startNanos = System.nanoTime();

    /**
     * Hands "label: N ms" to the sink, N being the milliseconds since the start. With restart, the
     * next measure starts now.
     */
    void stop(boolean restart, @NonNull String label, @NonNull Consumer<String> sink) {
        final long now = System.nanoTime();
        final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(now - startNanos);
        if (restart) {
            startNanos = now;
        }
        sink.accept(label + ": " + elapsedMillis + " ms");
    }

    /**
     * Same as stop(false, label, sink): the watch keeps measuring from its start.
     */
    void stop(@NonNull String label, @NonNull Consumer<String> sink) {
        stop(false, label, sink);
    }
}

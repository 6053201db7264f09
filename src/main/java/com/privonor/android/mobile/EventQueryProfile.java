package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * How often the event manager polls for events, and for how long. An infinite profile stays until
 * it is replaced. A finite one ends after its timeout or after its maximum number of ticks,
 * whichever comes first; a timeout or tick count of 0 or less sets no limit of that kind.
 */
final class EventQueryProfile {
    private final long periodMillis;
    private final boolean infinite;
    private final long timeoutMillis;
    private final int maxTickCount;

    private EventQueryProfile(long periodMillis, boolean infinite, long timeoutMillis, int maxTickCount) {
        this.periodMillis = periodMillis;
        this.infinite = infinite;
        this.timeoutMillis = timeoutMillis;
        this.maxTickCount = maxTickCount;
    }

    static @NonNull EventQueryProfile createInfinite(@NonNull Config.Integration.Privonor.Events.QueryPeriod period) {
        return new EventQueryProfile(period.getPeriodMillis(), true, 0, 0);
    }

    static @NonNull EventQueryProfile fromConfig(@NonNull Config.Integration.Privonor.Events.QueryProfile profile) {
        return new EventQueryProfile(
                profile.getPeriod().getPeriodMillis(),
                false,
                profile.getTimeoutMillis(),
                profile.getMaxTickCount()
        );
    }

    long getPeriodMillis() {
        return this.periodMillis;
    }

    /**
     * True when a finite profile has run for its timeout or made its maximum number of ticks.
     */
    boolean isOver(long elapsedMillis, int tickCount) {
        return !this.infinite && (
                (this.timeoutMillis > 0 && elapsedMillis >= this.timeoutMillis)
                || (this.maxTickCount > 0 && tickCount >= this.maxTickCount)
        );
    }

    @NonNull
    @Override
    public String toString() {
        return this.infinite
                ? String.format(Locale.ROOT, "EventQueryProfile(period=%dms infinite)", this.periodMillis)
                : String.format(
                        Locale.ROOT,
                        "EventQueryProfile(period=%dms timeout=%dms max_tick_count=%d)",
                        this.periodMillis, this.timeoutMillis, this.maxTickCount
                );
    }
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.response.event.EventResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Polls the store for the signed-in user's new events and hands each one to the listeners, in the
 * order they were added, until one consumes it. A tick comes after the shortest period among the
 * active query profiles (none active: no tick until a profile is applied) and takes the events
 * only while the app has focus. Finite profiles are dropped once over (see EventQueryProfile);
 * every tick counts towards their tick count.
 */
final class PrivonorEventManager {

    enum ListenerResult {
        CONSUME
    }

    private static final class ActiveProfile {
        final EventQueryProfile profile;
        final long appliedAtNanos;
        int tickCount;

        ActiveProfile(@NonNull EventQueryProfile profile, long appliedAtNanos) {
            this.profile = profile;
            this.appliedAtNanos = appliedAtNanos;
        }

        boolean isOver(long nowNanos) {
            return this.profile.isOver(TimeUnit.NANOSECONDS.toMillis(nowNanos - this.appliedAtNanos), this.tickCount);
        }
    }

    private final FocusMonitor focusMonitor;
    private final ThreadPool threadPool;
    private final List<Function<PrivonorEvent, Optional<ListenerResult>>> listeners = new CopyOnWriteArrayList<>();

    // Guarded by this.
    private final Map<String, ActiveProfile> profiles = new HashMap<>();
    private @Nullable ProjectId projectId;
    private @Nullable AuthToken authToken;
    private boolean started;
    private boolean shutDown;
    /** Bumped on every scheduling and on shutdown: a tick that carries an older number does nothing. */
    private long tickGeneration;
    /** System.nanoTime() at which the pending tick runs, null when no tick is pending. */
    private @Nullable Long pendingTickAtNanos;

    PrivonorEventManager(@NonNull FocusMonitor focusMonitor, @NonNull ThreadPool threadPool) {
        this.focusMonitor = focusMonitor;
        this.threadPool = threadPool;
    }

    /**
     * Activates the profile, replacing the one of the same name. While polling, the next tick is
     * brought forward when the profile makes it due earlier.
     */
    synchronized void applyQueryProfile(@NonNull String name, @NonNull EventQueryProfile profile) {
        final long nowNanos = System.nanoTime();
        this.profiles.put(name, new ActiveProfile(profile, nowNanos));
        Logger.debug("[EventManager] Applied a query profile '%s': %s", name, profile);

        if (isPolling()) {
            final Long pendingAt = this.pendingTickAtNanos;
            final long newAt = nowNanos + TimeUnit.MILLISECONDS.toNanos(minPeriodMillis().orElse(0));
            if (pendingAt == null || newAt - pendingAt < 0) {
                scheduleNextTick();
            }
        }
    }

    void addListener(@NonNull Function<PrivonorEvent, Optional<ListenerResult>> listener) {
        this.listeners.add(listener);
    }

    /**
     * Begins polling with the given project and token. Once started, a new token (after a
     * re-authentication) replaces the old one for the next polls. Fails when shut down.
     */
    synchronized @NonNull Either<Error, Unit> start(@NonNull ProjectId projectId, @NonNull AuthToken authToken) {
        if (this.shutDown) {
            return Either.left(Error.forMessage("[EventManager] Can't start: the event manager has been shut down"));
        }
        this.projectId = projectId;
        this.authToken = authToken;
        if (!this.started) {
            this.started = true;
            scheduleNextTick();
        }
        return Either.rightUnit();
    }

    /**
     * Stops polling for good.
     */
    synchronized void shutdown() {
        this.shutDown = true;
        this.tickGeneration++;
        this.pendingTickAtNanos = null;
        this.profiles.clear();
    }

    private boolean isPolling() {
        return this.started && !this.shutDown;
    }

    private @NonNull OptionalLong minPeriodMillis() {
        return this.profiles.values().stream().mapToLong(p -> p.profile.getPeriodMillis()).min();
    }

    /**
     * Replaces any pending tick by one after the shortest active period. Called holding the lock.
     */
    private void scheduleNextTick() {
        final long generation = ++this.tickGeneration;
        this.pendingTickAtNanos = null;

        final OptionalLong periodOpt = minPeriodMillis();
        if (!periodOpt.isPresent()) {
            Logger.debug("[EventManager] No active query profiles, polling pauses");
            return;
        }
        final long periodMillis = Math.max(0, periodOpt.getAsLong());
        try {
            CompletableFuture.runAsync(
                    () -> tick(generation),
                    CompletableFuture.delayedExecutor(periodMillis, TimeUnit.MILLISECONDS, this.threadPool.getExecutorService())
            );
            this.pendingTickAtNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(periodMillis);
        } catch (RejectedExecutionException e) {
            // The thread pool has been shut down (endConnection): polling ends.
            Logger.debug("[EventManager] The thread pool is shut down, polling ends");
        }
    }

    private void tick(long generation) {
        final ProjectId projectId;
        final AuthToken authToken;
        synchronized (this) {
            if (generation != this.tickGeneration || !isPolling()) {
                return;
            }
            this.pendingTickAtNanos = null;

            final long nowNanos = System.nanoTime();
            this.profiles.values().removeIf(p -> p.isOver(nowNanos));
            if (this.profiles.isEmpty()) {
                Logger.debug("[EventManager] No active query profiles, polling pauses");
                return;
            }
            // This tick counts for every active profile; one that reaches its tick count makes
            // this tick its last.
            for (ActiveProfile profile : this.profiles.values()) {
                profile.tickCount++;
            }
            this.profiles.values().removeIf(p -> p.isOver(nowNanos));

            projectId = this.projectId;
            authToken = this.authToken;
        }

        if (projectId != null && authToken != null && this.focusMonitor.hasFocus()) {
            takeEvents(projectId, authToken);
        }

        synchronized (this) {
            // Not when shut down, nor when a newer tick was scheduled meanwhile.
            if (generation == this.tickGeneration && isPolling()) {
                scheduleNextTick();
            }
        }
    }

    private void takeEvents(@NonNull ProjectId projectId, @NonNull AuthToken authToken) {
        final List<EventResponse> responses;
        try {
            responses = XStore.takeUserEvents(projectId.value, authToken.getToken());
        } catch (RuntimeException e) {
            Logger.warn(e, "[EventManager] Failed to take the user's events: %s", e.getMessage());
            return;
        }

        for (EventResponse response : responses) {
            try {
                dispatch(PrivonorEvent.fromResponse(response));
            } catch (RuntimeException e) {
                Logger.warn(e, "[EventManager] Failed to handle an event (id=%d)", response.getId());
            }
        }
    }

    private void dispatch(@NonNull PrivonorEvent event) {
        Logger.debug("[EventManager] Received an event: %s", event);
        for (Function<PrivonorEvent, Optional<ListenerResult>> listener : this.listeners) {
            final Optional<ListenerResult> result;
            try {
                result = listener.apply(event);
            } catch (RuntimeException e) {
                Logger.error(e, "[EventManager] An event listener failed (event=%s)", event);
                continue;
            }
            if (result.filter(r -> r == ListenerResult.CONSUME).isPresent()) {
                return;
            }
        }
        Logger.debug("[EventManager] No listener consumed the event (id=%d)", event.getId());
    }
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.IntToLongFunction;
import java.util.function.Supplier;

/**
 * Runs an asynchronous attempt again, after the intervals of a {@link RetryPolicy}, until it gives
 * a value, asks to terminate, or the attempts run out.
 */
final class AsyncRetryScheduler {

    private AsyncRetryScheduler() {
    }

    /**
     * The first attempt runs at once, on the calling thread; each further one after the policy's
     * interval. A right ends with that value. A thrown exception or failed future terminates.
     */
    static <T> @NonNull CompletableFuture<Either<Failure, T>> run(
            @NonNull RetryPolicy policy,
            @NonNull Supplier<CompletableFuture<Either<Action, T>>> attempt
    ) {
        final CompletableFuture<Either<Failure, T>> result = new CompletableFuture<>();
        runAttempt(policy, attempt, 0, result);
        return result;
    }

    private static <T> void runAttempt(
            RetryPolicy policy,
            Supplier<CompletableFuture<Either<Action, T>>> attempt,
            int attemptIndex,
            CompletableFuture<Either<Failure, T>> result
    ) {
        CompletableFuture<Either<Action, T>> future;
        try {
            future = Objects.requireNonNull(attempt.get(), "The attempt returned no future");
        } catch (final RuntimeException e) {
            future = CompletableFuture.failedFuture(e);
        }

        future.whenComplete((either, throwable_) -> {
            final Throwable throwable = throwable_ == null && either == null
                    ? new IllegalStateException("The attempt gave no result") : throwable_;
            if (throwable != null) {
                final Throwable cause = FutureUtils.unwrap(throwable);
                result.complete(Either.left(Failure.forTerminated(
                        Error.of(cause, "Attempt %d has failed: %s", attemptIndex + 1, cause)
                )));
                return;
            }
            either.voidFold(
                    action -> {
                        if (action.error != null) {
                            result.complete(Either.left(Failure.forTerminated(action.error)));
                        } else if (attemptIndex + 1 >= policy.maxAttempts) {
                            result.complete(Either.left(Failure.forExhausted(policy)));
                        } else {
                            final long delayMillis = policy.intervalMillis.applyAsLong(attemptIndex);
                            try {
                                CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS)
                                        .execute(() -> runAttempt(policy, attempt, attemptIndex + 1, result));
                            } catch (final RejectedExecutionException e) {
                                result.complete(Either.left(Failure.forTerminated(
                                        Error.of(e, "Failed to schedule attempt %d", attemptIndex + 2)
                                )));
                            }
                        }
                    },
                    value -> result.complete(Either.right(value))
            );
        });
    }

    /**
     * How many attempts in all, and the wait before each retry.
     */
    static final class RetryPolicy {
        private final int maxAttempts;
        /**
         * The delay in milliseconds before retry n (0 = before the second attempt).
         */
        private final IntToLongFunction intervalMillis;
        private final @Nullable Supplier<BillingResult> onExhausted;

        private RetryPolicy(int maxAttempts, IntToLongFunction intervalMillis, @Nullable Supplier<BillingResult> onExhausted) {
            if (maxAttempts < 1) {
                throw new IllegalArgumentException("A retry policy needs at least one attempt (maxAttempts=" + maxAttempts + ")");
            }
            this.maxAttempts = maxAttempts;
            this.intervalMillis = intervalMillis;
            this.onExhausted = onExhausted;
        }

        /**
         * The same interval before every retry, e.g. forConstant(20, 0.75f): 20 attempts, 750 ms
         * apart.
         */
        static @NonNull RetryPolicy forConstant(int maxAttempts, float intervalSecs) {
            final long millis = Math.max(0L, Math.round(intervalSecs * 1000.0));
            return new RetryPolicy(maxAttempts, n -> millis, null);
        }

        /**
         * Uniform: its fixed interval. ExponentialBackout: base * 2^n before retry n, capped by the
         * maximum interval when set, plus a random extra delay up to the maximum when set.
         */
        static @NonNull RetryPolicy fromProfile(@NonNull ConfigWithoutIntegration.Payments.RetryProfile profile) {
            return profile.fold(
                    uniform -> {
                        final long millis = uniform.getIntervalMillis();
                        return new RetryPolicy(uniform.getMaxNumAttempts(), n -> millis, null);
                    },
                    exponential -> new RetryPolicy(exponential.getMaxNumAttempts(), n -> {
                        // A shift of at most 31 keeps base (below 2^31) * 2^n within a long.
                        long millis = (long) exponential.getBaseIntervalMillis() << Math.min(n, 31);
                        final Integer maxIntervalMillis = exponential.getMaxIntervalMillis();
                        if (maxIntervalMillis != null) {
                            millis = Math.min(millis, maxIntervalMillis);
                        }
                        final Integer maxRandomExtraDelayMillis = exponential.getMaxRandomExtraDelayMillis();
                        if (maxRandomExtraDelayMillis != null) {
                            millis += MiscUtils.randomInclusive(maxRandomExtraDelayMillis.intValue());
                        }
                        return millis;
                    }, null)
            );
        }

        /**
         * A copy whose exhaustion result comes from the supplier.
         */
        @NonNull RetryPolicy withOnExhausted(@NonNull Supplier<BillingResult> onExhausted) {
            return new RetryPolicy(maxAttempts, intervalMillis, onExhausted);
        }
    }

    /**
     * What a finished attempt without a value asks for.
     */
    static final class Action {
        private static final Action TRY_AGAIN = new Action(null);

        private final @Nullable Error error;

        private Action(@Nullable Error error) {
            this.error = error;
        }

        /**
         * Retry after the interval, if attempts remain.
         */
        static @NonNull Action forTryAgain() {
            return TRY_AGAIN;
        }

        /**
         * Stop now with the error.
         */
        static @NonNull Action forTerminate(@NonNull Error error) {
            return new Action(Objects.requireNonNull(error, "error"));
        }
    }

    /**
     * Why no value came: the attempts ran out, or an attempt terminated.
     */
    static final class Failure {
        private final @Nullable Error error;
        private final @Nullable RetryPolicy exhaustedPolicy;

        private Failure(@Nullable Error error, @Nullable RetryPolicy exhaustedPolicy) {
            this.error = error;
            this.exhaustedPolicy = exhaustedPolicy;
        }

        private static Failure forTerminated(Error error) {
            return new Failure(error, null);
        }

        private static Failure forExhausted(RetryPolicy policy) {
            return new Failure(null, policy);
        }

        /**
         * Exhausted: the policy's onExhausted result, or an ERROR result without one. Terminated:
         * the error's result (ERROR).
         */
        @NonNull BillingResult toBillingResult() {
            if (error != null) {
                return error.toBillingResult();
            }
            final RetryPolicy policy = Objects.requireNonNull(exhaustedPolicy);
            return policy.onExhausted != null
                    ? policy.onExhausted.get()
                    : BillingResult.create(
                            BillingClient.BillingResponseCode.ERROR,
                            MiscUtils.formatString("No result after %d attempts", policy.maxAttempts)
                    );
        }
    }
}

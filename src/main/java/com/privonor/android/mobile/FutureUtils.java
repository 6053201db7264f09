package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Helpers for futures of {@link Either}. The variants taking an executor run their function on it;
 * a task the executor refuses (e.g. after the client's endConnection shut it down) is dropped.
 */
public final class FutureUtils {
    /**
     * Attempts in all made by runWithRetry.
     */
    static final int MAX_ATTEMPTS = 3;

    private FutureUtils() {
    }

    public static <L, R> void completeAsLeft(@NonNull CompletableFuture<Either<L, R>> future, L value) {
        future.complete(Either.left(value));
    }

    public static <L, R> void completeAsRight(@NonNull CompletableFuture<Either<L, R>> future, R value) {
        future.complete(Either.right(value));
    }

    public static <R> void completeAsError(@NonNull CompletableFuture<Either<Error, R>> future, @NonNull String message) {
        completeAsLeft(future, Error.forMessage(message));
    }

    public static <R> void completeAsError(@NonNull CompletableFuture<Either<Error, R>> future, @NonNull String message, @Nullable Throwable throwable) {
        completeAsLeft(future, Error.forThrowable(message, throwable));
    }

    public static <L, R> @NonNull CompletableFuture<Either<L, R>> completedAsLeft(L value) {
        return CompletableFuture.completedFuture(Either.left(value));
    }

    /**
     * Runs fn with the value once the future completes normally, on the completing thread. A
     * failed future, or an exception from fn, is logged.
     */
    public static <T> void ifCompleted(@NonNull CompletableFuture<T> future, @NonNull Consumer<? super T> fn) {
        future.whenComplete(handler(fn));
    }

    public static <T> void ifCompleted(@NonNull CompletableFuture<T> future, @NonNull Consumer<? super T> fn, @NonNull Executor executor) {
        future.whenCompleteAsync(handler(fn), quiet(executor));
    }

    public static <T, U> @NonNull CompletableFuture<U> map(@NonNull CompletableFuture<T> future, @NonNull Function<? super T, ? extends U> fn, @NonNull Executor executor) {
        return future.thenApplyAsync(fn, quiet(executor));
    }

    public static <L, R, L2> @NonNull CompletableFuture<Either<L2, R>> mapLeft(@NonNull CompletableFuture<Either<L, R>> future, @NonNull Function<? super L, ? extends L2> fn, @NonNull Executor executor) {
        return future.thenApplyAsync(either -> either.mapLeft(fn), quiet(executor));
    }

    public static <L, R, R2> @NonNull CompletableFuture<Either<L, R2>> mapRight(@NonNull CompletableFuture<Either<L, R>> future, @NonNull Function<? super R, ? extends R2> fn, @NonNull Executor executor) {
        return future.thenApplyAsync(either -> either.mapRight(fn), quiet(executor));
    }

    /**
     * Continues with the future fn makes from a right; a left is passed on as it is.
     */
    public static <L, R, R2> @NonNull CompletableFuture<Either<L, R2>> flatMapRight(
            @NonNull CompletableFuture<Either<L, R>> future,
            @NonNull Function<? super R, ? extends CompletableFuture<Either<L, R2>>> fn,
            @NonNull Executor executor
    ) {
        return future.thenComposeAsync(
                either -> either.isRight() ? fn.apply(either.getRight()) : completedAsLeft(either.getLeft()),
                quiet(executor)
        );
    }

    /**
     * Continues with the future fn makes from a left (on the completing thread); a right is passed
     * on as it is.
     */
    public static <L, R> @NonNull CompletableFuture<Either<L, R>> flatMapLeft(
            @NonNull CompletableFuture<Either<L, R>> future,
            @NonNull Function<? super L, ? extends CompletableFuture<Either<L, R>>> fn
    ) {
        return future.thenCompose(
                either -> either.isLeft() ? fn.apply(either.getLeft()) : CompletableFuture.completedFuture(either)
        );
    }

    public static <L, R, T> @NonNull CompletableFuture<T> fold(
            @NonNull CompletableFuture<Either<L, R>> future,
            @NonNull Function<? super L, ? extends T> onLeft,
            @NonNull Function<? super R, ? extends T> onRight,
            @NonNull Executor executor
    ) {
        return future.thenApplyAsync(either -> either.fold(onLeft, onRight), quiet(executor));
    }

    public static <L, R> void voidFold(
            @NonNull CompletableFuture<Either<L, R>> future,
            @NonNull Consumer<? super L> onLeft,
            @NonNull Consumer<? super R> onRight,
            @NonNull Executor executor
    ) {
        ifCompleted(future, either -> either.voidFold(onLeft, onRight), executor);
    }

    /**
     * Runs the supplier, and again (3 attempts in all, the retries on the executor) only while an
     * attempt fails in a transient way: a thrown exception or failed future, or a left with
     * SERVICE_UNAVAILABLE or NETWORK_ERROR. Any other result, e.g. a cancelled sign-in or a wrong
     * state, is returned at once. An exception in the last attempt becomes an ERROR result.
     */
    public static <R> @NonNull CompletableFuture<Either<BillingResult, R>> runWithRetry(
            @NonNull Supplier<CompletableFuture<Either<BillingResult, R>>> supplier,
            @NonNull Executor executor
    ) {
        final CompletableFuture<Either<BillingResult, R>> result = new CompletableFuture<>();
        runAttempt(supplier, executor, 1, result);
        return result;
    }

    private static <R> void runAttempt(
            Supplier<CompletableFuture<Either<BillingResult, R>>> supplier,
            Executor executor,
            int attempt,
            CompletableFuture<Either<BillingResult, R>> result
    ) {
        CompletableFuture<Either<BillingResult, R>> future;
        try {
            future = Objects.requireNonNull(supplier.get(), "The retried operation returned no future");
        } catch (final RuntimeException e) {
            future = CompletableFuture.failedFuture(e);
        }

        future.whenComplete((either, throwable_) -> {
            final Throwable throwable = throwable_ == null && either == null
                    ? new IllegalStateException("The retried operation gave no result") : throwable_;
            final Either<BillingResult, R> outcome = throwable == null ? either : Either.left(BillingResult.create(
                    BillingClient.BillingResponseCode.ERROR,
                    MiscUtils.formatString("The operation has failed (attempt %d of %d): %s", attempt, MAX_ATTEMPTS, unwrap(throwable)),
                    unwrap(throwable)
            ));
            final boolean isTransient = throwable != null || (either.isLeft() && isTransient(either.getLeft()));

            if (!isTransient || attempt >= MAX_ATTEMPTS) {
                result.complete(outcome);
                return;
            }
            Logger.debug("Retrying a failed operation (attempt %d of %d): %s", attempt + 1, MAX_ATTEMPTS, outcome.getLeft());
            try {
                executor.execute(() -> runAttempt(supplier, executor, attempt + 1, result));
            } catch (final RejectedExecutionException e) {
                result.complete(outcome);
            }
        });
    }

    private static boolean isTransient(@Nullable BillingResult billingResult) {
        if (billingResult == null) {
            return false;
        }
        final int code = billingResult.getResponseCode();
        return code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || code == BillingClient.BillingResponseCode.NETWORK_ERROR;
    }

    /**
     * The cause of a CompletionException, else the throwable itself.
     */
    static Throwable unwrap(Throwable throwable) {
        return throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;
    }

    private static <T> BiConsumer<T, Throwable> handler(Consumer<? super T> fn) {
        return (value, throwable) -> {
            if (throwable != null) {
                Logger.error(unwrap(throwable), "A future has failed");
                return;
            }
            try {
                fn.accept(value);
            } catch (final RuntimeException e) {
                Logger.error(e, "A future's completion handler has failed");
            }
        };
    }

    private static Executor quiet(Executor executor) {
        return task -> {
            try {
                executor.execute(task);
            } catch (final RejectedExecutionException e) {
                Logger.debug("Dropped a task refused by its executor: %s", e);
            }
        };
    }
}

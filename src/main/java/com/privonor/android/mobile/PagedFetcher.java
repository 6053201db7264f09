package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

/**
 * Fetches a paged list page after page.
 */
final class PagedFetcher {

    private PagedFetcher() {
    }

    /**
     * Asks fetchPage for (offset, pageSize) starting at offset 0; the next offset grows by the
     * items received. Stops at a finished page, or at a page with no items. The first page is
     * requested on the calling thread, the next ones on the executor. The result holds all items
     * in order, and is empty only when no page gave a list. A failed page fails the result.
     */
    static <T> @NonNull CompletableFuture<Optional<List<T>>> fetch(
            int pageSize,
            @NonNull Executor executor,
            @NonNull BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage
    ) {
        return fetchFrom(0, null, pageSize, executor, fetchPage);
    }

    private static <T> CompletableFuture<Optional<List<T>>> fetchFrom(
            int offset,
            @Nullable List<T> itemsSoFar,
            int pageSize,
            Executor executor,
            BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage
    ) {
        CompletableFuture<FetchResult<T>> page;
        try {
            page = Objects.requireNonNull(fetchPage.apply(offset, pageSize), "The page fetcher returned no future");
        } catch (final RuntimeException e) {
            page = CompletableFuture.failedFuture(e);
        }

        return page.thenComposeAsync(result -> {
            if (result.items == null) {
                return CompletableFuture.completedFuture(Optional.ofNullable(itemsSoFar));
            }
            final List<T> items = itemsSoFar != null ? itemsSoFar : new ArrayList<>();
            items.addAll(result.items);

            return result.finished || result.items.isEmpty()
                    ? CompletableFuture.completedFuture(Optional.of(items))
                    : fetchFrom(offset + result.items.size(), items, pageSize, executor, fetchPage);
        }, executor);
    }

    /**
     * One page: its items (none for forFinished()) and whether more pages follow.
     */
    static final class FetchResult<T> {
        private final @Nullable List<T> items;
        private final boolean finished;

        private FetchResult(@Nullable List<T> items, boolean finished) {
            this.items = items;
            this.finished = finished;
        }

        static <T> @NonNull FetchResult<T> forContinue(@NonNull List<T> items) {
            return new FetchResult<>(Objects.requireNonNull(items, "items"), false);
        }

        static <T> @NonNull FetchResult<T> forFinished(@NonNull List<T> items) {
            return new FetchResult<>(Objects.requireNonNull(items, "items"), true);
        }

        /**
         * The last page, with no list.
         */
        static <T> @NonNull FetchResult<T> forFinished() {
            return new FetchResult<>(null, true);
        }
    }
}

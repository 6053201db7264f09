/*
 * Runs the store module's synchronous calls for one project on the common ForkJoinPool and returns
 * each result as an Either instead of throwing. updateAuthToken sets the token, and callAsync
 * reads it when a call is made. A call made before any token is set completes at once with an
 * Error and never reaches the store.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

/**
 * Calls the store module of a project with the signed-in user's token. The store calls are
 * synchronous, so each runs on the common pool. Every failure, a missing token included, completes
 * the future with an Error rather than exceptionally.
 */
final class PrivonorStoreManager {
    private final @NonNull ProjectId projectId;
    /**
     * The common pool is shared across the process, so slow store calls occupy threads that other
     * common-pool work also uses.
     */
    private final @NonNull Executor executor = ForkJoinPool.commonPool();
    /**
     * Set after each sign-in with a new token; read by the calls on other threads.
     */
    private volatile @Nullable AuthToken authToken;

    public PrivonorStoreManager(final @NonNull ProjectId projectId) {
        this.projectId = projectId;
    }

    public void updateAuthToken(final @NonNull AuthToken authToken) {
        // Calls already started keep the token they read; only later calls use the new one.
        this.authToken = authToken;
    }

    public @NonNull CompletableFuture<Either<Error, VirtualItemsResponse>> queryVirtualItemsAsync(
            final int limit,
            final int offset,
            final @Nullable String language,
            final @Nullable String additionalFields,
            final @Nullable String country,
            final boolean useGeoLocale,
            final boolean personalizedOnly
    ) {
        // Paging, language, country and filter arguments go to the store unchanged; a null
        // language, field list or country is passed on as null.
        return callAsync(
                "QueryVirtualItems",
                token -> XStore.getVirtualItems(
                        projectId.value, token, limit, offset, language, additionalFields, country, useGeoLocale, personalizedOnly
                )
        );
    }

    public @NonNull CompletableFuture<Either<Error, CreateOrderResponse>> createOrderBySkuAsync(
            final @NonNull String sku,
            final @NonNull PaymentOptions options,
            final long quantity,
            final @Nullable String externalTransactionToken
    ) {
        // A null external transaction token is passed to the store as null.
        return callAsync(
                "CreateOrderBySku",
                token -> XStore.createOrderBySku(projectId.value, token, sku, options, quantity, externalTransactionToken)
        );
    }

    public @NonNull CompletableFuture<Either<Error, OrderResponse>> queryOrderAsync(final long orderId) {
        // The order is looked up by id with the current token.
        return callAsync("QueryOrder", token -> XStore.getOrder(projectId.value, token, orderId));
    }

    /**
     * The token is read once, when the call is made. A null response counts as a failure.
     */
    private @NonNull <T> CompletableFuture<Either<Error, T>> callAsync(
            final @NonNull String operation,
            final @NonNull Function<String, T> call
    ) {
        // The field is read once into a local, so the null check and the call use the same token
        // even if another thread updates it in between.
        final AuthToken token = this.authToken;
        if (token == null) {
            // Completes immediately, without scheduling anything on the executor.
            return CompletableFuture.completedFuture(Either.left(Error.of(
                    "[%s] No auth token for the store (project_id=%d)", operation, projectId.value
            )));
        }

        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        // The call receives the token's string form, not the AuthToken.
                        final T response = call.apply(token.getToken());
                        return response != null
                                ? Either.<Error, T>right(response)
                                : Either.<Error, T>left(Error.of("[%s] Empty response from the store", operation));
                    } catch (final RuntimeException e) {
                        // A failure without a message falls back to the exception's toString, so
                        // the Error always carries some text.
                        return Either.<Error, T>left(Error.forMessage(e.getMessage() != null ? e.getMessage() : e.toString()));
                    }
                },
                executor
        );
    }
}

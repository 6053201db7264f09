package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A pending product details query shared by identical queries. Immutable: changing the reference
 * count gives a new instance over the same future.
 */
final class QueryProductsDetailsRequest {
    public final @NonNull CompletableFuture<Either<BillingResult, List<ProductDetails>>> future;
    /**
     * How many queries wait on the future; a new request starts at 1.
     */
    public final int refCount;

    public QueryProductsDetailsRequest(final @NonNull CompletableFuture<Either<BillingResult, List<ProductDetails>>> future) {
        this(future, 1);
    }

    private QueryProductsDetailsRequest(
            final @NonNull CompletableFuture<Either<BillingResult, List<ProductDetails>>> future,
            final int refCount
    ) {
        this.future = future;
        this.refCount = refCount;
    }

    public @NonNull QueryProductsDetailsRequest withIncRefCount() {
        return new QueryProductsDetailsRequest(this.future, this.refCount + 1);
    }

    /**
     * Empty when the released reference was the last one.
     */
    public @NonNull Optional<QueryProductsDetailsRequest> withDecRefCount() {
        return this.refCount > 1
                ? Optional.of(new QueryProductsDetailsRequest(this.future, this.refCount - 1))
                : Optional.empty();
    }
}

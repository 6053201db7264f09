package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Where a signed-in user's purchases come from and how they are consumed. A success callback, when
 * given, gets a StartStopWatch started at the call and is called only on success.
 */
abstract class PrivonorPurchaseManager {

    static final class QueryResult {
        private final List<Purchase> purchases;

        QueryResult(@NonNull List<Purchase> purchases) {
            this.purchases = Collections.unmodifiableList(purchases);
        }

        @NonNull
        public List<Purchase> getPurchases() {
            return this.purchases;
        }
    }

    /**
     * The purchases the user owns.
     */
    abstract @NonNull CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams params,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> successCallback
    );

    /**
     * Consumes one unit of the purchase the decoded token stands for.
     */
    abstract @NonNull CompletableFuture<Either<BillingResult, Unit>> consume(
            @NonNull AuthToken authToken,
            @NonNull ConsumeParams params,
            @NonNull DecodedPurchaseTokenPrivonor decodedPurchaseToken,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> successCallback
    );

    /**
     * Called when the payment screen reported a completed payment. An empty result means the
     * purchase arrives another way and no listener is called for this flow. createResult builds
     * the purchases of the order from its invoice id.
     */
    abstract @NonNull Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            @NonNull XPayments.Result result,
            @NonNull OrderInfo orderInfo,
            @NonNull BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createResult
    );
}

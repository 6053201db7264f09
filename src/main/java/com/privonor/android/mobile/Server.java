package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Payment and order queries made with a payment token. The module calls are synchronous and run
 * on the given executor. Every failure completes the future with an Error rather than
 * exceptionally, also when the executor no longer takes tasks.
 */
final class Server {

    private Server() {
    }

    /**
     * The state of the payment behind the token: CREATED until an invoice exists.
     */
    public static @NonNull CompletableFuture<Either<Error, OrderStatusInfo>> getOrderStatusAsync(
            final @NonNull AccessToken paymentToken,
            final boolean isSandbox,
            final @NonNull Executor executor
    ) {
        return callAsync(
                "GetOrderStatus",
                () -> {
                    final InvoicesDataResponse response = XPayments.getInvoicesData(paymentToken, isSandbox);
                    return response != null && response.getStatus() != null
                            ? new OrderStatusInfo(response.getStatus(), response.getInvoiceId(), response.getCompletedOrderId())
                            : null;
                },
                executor
        );
    }

    /**
     * The order as the store has it. The store module has no sandbox switch, so isSandbox only
     * shows in the log.
     */
    public static @NonNull CompletableFuture<Either<Error, OrderDetails>> getOrderDetailsAsync(
            final int orderId,
            final @NonNull ProjectId projectId,
            final @NonNull AccessToken accessToken,
            final @NonNull Executor executor,
            final boolean isSandbox
    ) {
        Logger.debug("Querying order details (order_id=%d sandbox=%s)", orderId, isSandbox);
        return callAsync(
                "GetOrderDetails",
                () -> {
                    final OrderResponse response = XStore.getOrder(projectId.value, accessToken.getValue(), orderId);
                    return response != null ? new OrderDetails(response) : null;
                },
                executor
        );
    }

    private static @NonNull <T> CompletableFuture<Either<Error, T>> callAsync(
            final @NonNull String operation,
            final @NonNull Supplier<T> call,
            final @NonNull Executor executor
    ) {
        try {
            return CompletableFuture.supplyAsync(
                    () -> {
                        try {
                            final T result = call.get();
                            return result != null
                                    ? Either.<Error, T>right(result)
                                    : Either.<Error, T>left(Error.of("[%s] Empty response", operation));
                        } catch (final RuntimeException e) {
                            return Either.<Error, T>left(Error.forMessage(e.getMessage() != null ? e.getMessage() : e.toString()));
                        }
                    },
                    executor
            );
        } catch (final RejectedExecutionException e) {
            return CompletableFuture.completedFuture(Either.left(Error.forThrowable("[" + operation + "] Not run", e)));
        }
    }

    static final class OrderStatusInfo {
        private final @NonNull InvoicesDataResponse.Status status;
        private final long invoiceId;
        private final @Nullable Long completedOrderId;

        OrderStatusInfo(
                final @NonNull InvoicesDataResponse.Status status,
                final long invoiceId,
                final @Nullable Long completedOrderId
        ) {
            this.status = status;
            this.invoiceId = invoiceId;
            this.completedOrderId = completedOrderId;
        }

        public @NonNull InvoicesDataResponse.Status getStatus() {
            return this.status;
        }

        /**
         * 0 while no invoice exists yet.
         */
        public long getInvoiceId() {
            return this.invoiceId;
        }

        /**
         * Present once the payment is DONE for an order with items.
         */
        public @NonNull Optional<Long> getCompletedOrderId() {
            return Optional.ofNullable(this.completedOrderId);
        }
    }

    static final class OrderDetails {
        private final @NonNull List<NonEmptyString> skus;

        OrderDetails(final @NonNull OrderResponse order) {
            final List<OrderResponse.Item> items = order.getItems() != null ? order.getItems() : Collections.emptyList();
            this.skus = Collections.unmodifiableList(items.stream()
                    .map(item -> NonEmptyString.of(item.getSku()).orElse(null))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }

        /**
         * The skus of the order's items, in order; items without a sku are left out.
         */
        public @NonNull List<NonEmptyString> getSkus() {
            return this.skus;
        }
    }
}

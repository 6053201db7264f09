/*
 * Reads the user's inventory page by page through XInventory and reduces it to an owned quantity
 * per sku. query turns that map into one purchase per sku. consume checks that the sku is owned
 * before taking one unit. Both start with fetchOwnedQuantities on the thread pool's executor. When
 * a success callback is given, it runs only for a right result and gets a watch started at the
 * call. completeBillingFlow needs an invoice id in the payment result and passes it to
 * createResult; without one it returns a failed result instead of an empty one.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Purchases are the items in the user's inventory, one purchase per owned sku. Consuming takes one
 * unit of the item out of the inventory. The inventory module works with the token it was
 * initialised with (XInventory.init on authentication).
 */
final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {

    /**
     * Asked before each inventory page is fetched; true stops fetching (the operation then fails).
     */
    @FunctionalInterface
    interface StopCheck {
        /**
         * Boxed values: only Boolean.TRUE stops, so a null answer lets paging continue.
         */
        Boolean shouldStop(Integer offset, Integer limit, String operation);
    }

    /**
     * Used as the limit of every inventory page and as the threshold for a short last page.
     */
    private final int pageSize;
    private final StopCheck stopCheck;

    PrivonorPurchaseManagerInventory(int pageSize, @NonNull StopCheck stopCheck) {
        this.pageSize = pageSize;
        this.stopCheck = stopCheck;
    }

    @Override
    @NonNull
    CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams params,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> successCallback
    ) {
        // Started before the fetch, so the watch covers the whole query. It stays null when no
        // callback will read it.
        final StartStopWatch timer = successCallback != null ? new StartStopWatch() : null;

        return fetchOwnedQuantities("QueryPurchases", threadPool.getExecutorService()).thenApply(eitherOwned -> {
            // A fetch failure passes through unchanged; only an owned map is turned into
            // purchases.
            final Either<BillingResult, QueryResult> result = eitherOwned.flatMapRight(PrivonorPurchaseManagerInventory::createPurchases);
            if (successCallback != null && result.isRight()) {
                successCallback.accept(timer);
            }
            return result;
        });
    }

    @Override
    @NonNull
    CompletableFuture<Either<BillingResult, Unit>> consume(
            @NonNull AuthToken authToken,
            @NonNull ConsumeParams params,
            @NonNull DecodedPurchaseTokenPrivonor decodedPurchaseToken,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> successCallback
    ) {
        // Started at the call, so the watch covers both the inventory check and the consumption.
        final StartStopWatch timer = successCallback != null ? new StartStopWatch() : null;
        final String sku = decodedPurchaseToken.getSku();
        final Executor executor = threadPool.getExecutorService();

        // The inventory is checked first, so an item the user doesn't own is told apart from a
        // failure of the inventory module.
        return fetchOwnedQuantities("Consume", executor).thenApplyAsync(eitherOwned -> {
            // Runs on the executor through thenApplyAsync, so the synchronous consumeItem call
            // never runs on whichever thread completed the fetch.
            final Either<BillingResult, Unit> result = eitherOwned.flatMapRight(owned -> consumeOwned(sku, owned));
            if (successCallback != null && result.isRight()) {
                successCallback.accept(timer);
            }
            return result;
        }, executor);
    }

    @Override
    @NonNull
    Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            @NonNull XPayments.Result result,
            @NonNull OrderInfo orderInfo,
            @NonNull BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createResult
    ) {
        final Optional<Long> invoiceIdOpt = MiscUtils.extractInvoiceIdFromResult(result);
        if (invoiceIdOpt.isPresent()) {
            // createResult builds the purchases of the order from the extracted invoice id.
            return Optional.of(createResult.apply(orderInfo, invoiceIdOpt.get()));
        }
        final Error error = Error.of(
                "The payment result has no valid invoice id (order_id=%d sku=%s invoice_id=%s)",
                orderInfo.orderId, orderInfo.skuNe, result.getInvoiceId()
        );
        // Wrapped in Optional.of, so this manager never answers empty. A missing invoice id is
        // reported as a failed result.
        return Optional.of(Either.left(error.toBillingResult()));
    }

    private static @NonNull Either<BillingResult, Unit> consumeOwned(@NonNull String sku, @NonNull Map<String, Long> owned) {
        // A sku missing from the map counts as 0. For example, with owned {a=2}, consuming b fails
        // with code 8 and makes no inventory call.
        if (owned.getOrDefault(sku, 0L) < 1) {
            return Either.left(BillingResult.create(
                    8, MiscUtils.formatString("[Consume] The item is not owned (sku=%s)", sku)
            ));
        }
        try {
            // Exactly one unit is taken, whatever quantity is owned. For example, an owned
            // quantity of 3 drops to 2.
            XInventory.consumeItem(sku, 1);
            return Either.rightUnit();
        } catch (RuntimeException e) {
            return Either.left(Error.of(e, "[Consume] Failed to consume an item (sku=%s): %s", sku, e.getMessage()).toBillingResult());
        }
    }

    private static @NonNull Either<BillingResult, QueryResult> createPurchases(@NonNull Map<String, Long> owned) {
        // One signature from ids 0 and 0 is shared by every purchase in the result. If it is null,
        // the whole query fails.
        final UUID signature = Purchase.generateSignature(0, 0);
        if (signature == null) {
            return Either.left(Error.of("[QueryPurchases] Failed to generate a purchase signature").toBillingResult());
        }
        final List<Purchase> purchases = new ArrayList<>();
        // The map is a LinkedHashMap, so purchases come out in the order their skus first appeared
        // in the inventory.
        for (Map.Entry<String, Long> entry : owned.entrySet()) {
            final Optional<NonEmptyString> skuOpt = NonEmptyString.of(entry.getKey());
            // A null or empty sku is skipped with a warning, and the remaining items are still
            // turned into purchases.
            if (!skuOpt.isPresent()) {
                Logger.warn("[QueryPurchases] Skipping an inventory item without a sku");
                continue;
            }
            // The quantity is clamped to fit an int, as with event purchases.
            final Either<BillingResult, Purchase> eitherPurchase = Purchase.createForPrivonor(
                    skuOpt.get(), signature, 0, 0, null, null, null, null,
                    (int)Math.min(entry.getValue(), Integer.MAX_VALUE), null
            );
            // The first item that cannot become a purchase fails the whole query, and the
            // purchases collected so far are dropped.
            if (eitherPurchase.isLeft()) {
                return Either.left(eitherPurchase.getLeft());
            }
            purchases.add(eitherPurchase.getRight());
        }
        return Either.right(new QueryResult(purchases));
    }

    /**
     * Pages through the whole inventory and gives the owned quantity per sku (items with a
     * quantity of 1 or more, in inventory order). A page shorter than the limit is the last one.
     */
    private @NonNull CompletableFuture<Either<BillingResult, Map<String, Long>>> fetchOwnedQuantities(
            @NonNull String operation,
            @NonNull Executor executor
    ) {
        // The first failure (or a stop) ends paging and becomes the result.
        final AtomicReference<BillingResult> failure = new AtomicReference<>();

        return PagedFetcher.<InventoryResponse.Item>fetch(
                this.pageSize,
                executor,
                (offset, limit) -> {
                    // Asked before each page is requested, with that page's offset and limit.
                    if (Boolean.TRUE.equals(this.stopCheck.shouldStop(offset, limit, operation))) {
                        failure.compareAndSet(null, BillingResult.create(
                                6, MiscUtils.formatString("[%s] Stopped fetching the inventory", operation)
                        ));
                        // Ends paging without requesting the page; the recorded failure then wins
                        // over any items already fetched.
                        return CompletableFuture.completedFuture(PagedFetcher.FetchResult.<InventoryResponse.Item>forFinished());
                    }
                    // getInventory is a synchronous call, so each page is fetched on the executor.
                    return CompletableFuture.supplyAsync(() -> {
                        try {
                            final List<InventoryResponse.Item> items = XInventory.getInventory(limit, offset).getItems();
                            // A full page continues paging; a short or empty page ends it. For
                            // example, with a page size of 50, a page of 50 items asks for the
                            // next page, while a page of 37 ends paging.
                            if (items.isEmpty() || items.size() < limit) {
                                return PagedFetcher.FetchResult.forFinished(items);
                            }
                            return PagedFetcher.FetchResult.forContinue(items);
                        } catch (RuntimeException e) {
                            // A failed page ends paging, and its error becomes the operation's
                            // result.
                            failure.compareAndSet(null, Error.of(
                                    e, "[%s] Failed to fetch the inventory: %s", operation, e.getMessage()
                            ).toBillingResult());
                            return PagedFetcher.FetchResult.<InventoryResponse.Item>forFinished();
                        }
                    }, executor);
                }
        ).thenApply(itemsOpt -> {
            final BillingResult failed = failure.get();
            // A failure is checked before the items, so pages fetched before the failure are never
            // returned as a partial inventory.
            if (failed != null) {
                return Either.left(failed);
            }
            final Map<String, Long> owned = new LinkedHashMap<>();
            // No items at all gives an empty map, so query then returns no purchases and consume
            // reports the item as not owned.
            for (InventoryResponse.Item item : itemsOpt.orElse(Collections.emptyList())) {
                // Items with a quantity of 0 or less are dropped, and repeated skus are summed.
                // For example, entries a=2 and a=3 give a=5.
                if (item.getQuantity() > 0) {
                    owned.merge(item.getSku(), item.getQuantity(), Long::sum);
                }
            }
            return Either.right(owned);
        });
    }
}

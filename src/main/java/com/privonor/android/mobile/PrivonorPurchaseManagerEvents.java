/*
 * Turns store events into purchases. A paid order, or a free order when external free-purchase
 * handling is enabled, becomes a Purchase that is pushed to the consumer. The listener is added to
 * the event manager in the constructor. Querying and consuming owned purchases are passed
 * unchanged to an inventory manager that pages 50 items at a time and whose stop check never
 * stops. completeBillingFlow builds no result itself: when configured, it only switches the event
 * manager to the expecting-purchases query profile, so the purchase reaches the app through
 * onEvent.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Purchases arrive as events: a paid order (and, when enabled, a free order made elsewhere)
 * becomes a Purchase pushed to the consumer. Owned purchases and consumption go through the
 * inventory, as with PrivonorPurchaseManagerInventory.
 */
final class PrivonorPurchaseManagerEvents extends PrivonorPurchaseManager {
    /**
     * The name under which completeBillingFlow applies the expecting-purchases profile, so every
     * call applies it under the same name.
     */
    static final String EXPECTING_PURCHASES_QUERY_PROFILE_NAME = "__internal_expecting_purchases_query_profile__";
    private static final int INVENTORY_PAGE_SIZE = 50;

    private final Config.Integration.Privonor.Events events;
    private final PrivonorEventManager eventManager;
    private final Consumer<Either<Error, Purchase>> purchaseConsumer;
    /**
     * The stop check always answers false, so inventory paging ends only when a page comes back
     * short or empty, or a fetch fails.
     */
    private final PrivonorPurchaseManagerInventory inventory =
            new PrivonorPurchaseManagerInventory(INVENTORY_PAGE_SIZE, (offset, limit, operation) -> false);

    /**
     * Adds this manager's listener to the event manager; add it before any other listener so it
     * sees the events first.
     */
    PrivonorPurchaseManagerEvents(
            @NonNull Config.Integration.Privonor.Events events,
            @NonNull PrivonorEventManager eventManager,
            @NonNull Consumer<Either<Error, Purchase>> purchaseConsumer
    ) {
        this.events = events;
        this.eventManager = eventManager;
        this.purchaseConsumer = purchaseConsumer;
        // All fields are assigned above before the listener is added, so onEvent has everything it
        // reads even if an event arrives right after construction.
        eventManager.addListener(this::onEvent);
    }

    @Override
    @NonNull
    CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams params,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> successCallback
    ) {
        return this.inventory.query(authToken, params, threadPool, successCallback);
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
        return this.inventory.consume(authToken, params, decodedPurchaseToken, threadPool, successCallback);
    }

    /**
     * The purchase arrives as an event: polls with the profile for expected purchases, when one is
     * configured, and returns empty.
     */
    @Override
    @NonNull
    Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            @NonNull XPayments.Result result,
            @NonNull OrderInfo orderInfo,
            @NonNull BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createResult
    ) {
        // Null when no profile is configured for expected purchases; the method then does nothing
        // and still returns empty.
        final Config.Integration.Privonor.Events.QueryProfile profile = this.events.getQueryProfileIfExpectingPurchases();
        if (profile != null) {
            this.eventManager.applyQueryProfile(EXPECTING_PURCHASES_QUERY_PROFILE_NAME, EventQueryProfile.fromConfig(profile));
        }
        return Optional.empty();
    }

    private @NonNull Optional<PrivonorEventManager.ListenerResult> onEvent(@NonNull PrivonorEvent event) {
        switch (event.getType()) {
            case ORDER_PAID:
                // A paid order without an invoice id gets 0, so a null invoice id never reaches
                // the signature or the purchase. The consumer receives a value even when creation
                // failed, as a left Error, and the event is still marked CONSUME.
                this.purchaseConsumer.accept(createPurchase(event, event.getInvoiceId() != null ? event.getInvoiceId() : 0));
                return Optional.of(PrivonorEventManager.ListenerResult.CONSUME);
            case FREE_ORDER:
                if (this.events.isExternalFreePurchaseHandlingEnabled()) {
                    // A free order uses invoice id 0. When the setting is off, the event is left
                    // alone and nothing is pushed.
                    this.purchaseConsumer.accept(createPurchase(event, 0));
                    return Optional.of(PrivonorEventManager.ListenerResult.CONSUME);
                }
                return Optional.empty();
            default:
                return Optional.empty();
        }
    }

    private static @NonNull Either<Error, Purchase> createPurchase(@NonNull PrivonorEvent event, long invoiceId) {
        try {
            // A null or empty sku fails the event rather than producing a purchase without a
            // product.
            final Optional<NonEmptyString> skuOpt = NonEmptyString.of(event.getSku());
            if (!skuOpt.isPresent()) {
                return Either.left(Error.of("An event has no sku (%s)", event));
            }
            // The signature comes from the invoice id and the order id; a null signature fails the
            // event.
            final UUID signature = Purchase.generateSignature(invoiceId, event.getOrderId());
            if (signature == null) {
                return Either.left(Error.of("Failed to generate a signature for an event (%s)", event));
            }
            // The quantity is clamped to fit an int. For example, 3000000000 becomes 2147483647. A
            // BillingResult failure is rewrapped as an Error that names the event.
            return Purchase.createForPrivonor(
                    skuOpt.get(), signature, invoiceId, event.getOrderId(), null, null, null, null,
                    (int)Math.min(event.getQuantity(), Integer.MAX_VALUE), null
            ).mapLeft(billingResult -> Error.of("Failed to create a purchase for an event (%s): %s", event, billingResult));
        } catch (RuntimeException e) {
            // Any runtime failure above is returned as a left Error, so onEvent never throws out
            // of the event manager's listener call.
            return Either.left(Error.of(e, "Failed to create a purchase for an event (%s)", event));
        }
    }
}

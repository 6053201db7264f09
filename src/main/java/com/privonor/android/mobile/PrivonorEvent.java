/*
 * Immutable value of one store event: fromResponse maps the response's type onto the public Type
 * enum and copies the id, order id, invoice id, sku and quantity as they are. The getters return
 * the fields unchanged, and toString formats them with Locale.ROOT so the output does not depend
 * on the device locale.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.event.EventResponse;

import java.util.Locale;

/**
 * An event of the signed-in user, as taken from the store. Given to the event listeners and to
 * Config.Integration.Privonor.Events.EventListener.
 */
public final class PrivonorEvent {

    /**
     * Mirrors the response's event types; any response type not listed here makes fromResponse
     * throw.
     */
    public enum Type {
        /** An order was paid. */
        ORDER_PAID,
        /** A free order was completed (possibly outside the app). */
        FREE_ORDER
    }

    private final long id;
    private final Type type;
    private final long orderId;
    private final @Nullable Long invoiceId;
    private final String sku;
    private final long quantity;

    PrivonorEvent(long id, @NonNull Type type, long orderId, @Nullable Long invoiceId, @NonNull String sku, long quantity) {
        this.id = id;
        this.type = type;
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.sku = sku;
        this.quantity = quantity;
    }

    static @NonNull PrivonorEvent fromResponse(@NonNull EventResponse response) {
        final Type type;
        // Each store type is mapped explicitly, so adding a constant to either enum needs a case
        // here; any other value throws IllegalArgumentException, which the caller has to handle.
        switch (response.getType()) {
            case ORDER_PAID:
                type = Type.ORDER_PAID;
                break;
            case FREE_ORDER:
                type = Type.FREE_ORDER;
                break;
            default:
                throw new IllegalArgumentException("Unknown event type: " + response.getType());
        }
        return new PrivonorEvent(
                response.getId(),
                type,
                response.getOrderId(),
                response.getInvoiceId(),
                response.getSku(),
                response.getQuantity()
        );
    }

    public long getId() {
        return this.id;
    }

    @NonNull
    public Type getType() {
        return this.type;
    }

    public long getOrderId() {
        return this.orderId;
    }

    /**
     * Null when the event has no invoice (e.g. a free order).
     */
    @Nullable
    public Long getInvoiceId() {
        return this.invoiceId;
    }

    @NonNull
    public String getSku() {
        return this.sku;
    }

    public long getQuantity() {
        return this.quantity;
    }

    @NonNull
    @Override
    public String toString() {
        // invoice_id uses %s because the Long may be null, e.g. a free order without an invoice
        // prints invoice_id=null.
        return String.format(
                Locale.ROOT,
                "PrivonorEvent(id=%d type=%s order_id=%d invoice_id=%s sku=%s quantity=%d)",
                this.id, this.type, this.orderId, this.invoiceId, this.sku, this.quantity
        );
    }
}

// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.response.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A user's event: an item granted by a paid order or by a free order.
 */
public final class EventResponse {
    public enum Type { ORDER_PAID, FREE_ORDER }

    private final long id;
    private final Type type;
    private final long orderId;
    private final Long invoiceId;
    private final String sku;
    private final long quantity;

    public EventResponse(long id, @NonNull Type type, long orderId, @Nullable Long invoiceId, @NonNull String sku, long quantity) {
        this.id = id;
        this.type = type;
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.sku = sku;
        this.quantity = quantity;
    }

    public long getId() {
        return id;
    }

    public @NonNull Type getType() {
        return type;
    }

    public long getOrderId() {
        return orderId;
    }

    /** Null for a free order, which has no invoice. */
    public @Nullable Long getInvoiceId() {
        return invoiceId;
    }

    public @NonNull String getSku() {
        return sku;
    }

    public long getQuantity() {
        return quantity;
    }
}

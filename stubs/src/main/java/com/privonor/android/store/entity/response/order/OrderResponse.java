// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.response.order;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * An order with its status and items.
 */
public final class OrderResponse {
    public enum Status { NEW, PAID, DONE, CANCELED }

    private final long orderId;
    private final Status status;
    private final List<Item> items;

    public OrderResponse(long orderId, @NonNull Status status, @NonNull List<Item> items) {
        this.orderId = orderId;
        this.status = status;
        this.items = Collections.unmodifiableList(items);
    }

    public long getOrderId() {
        return orderId;
    }

    public @NonNull Status getStatus() {
        return status;
    }

    public @NonNull List<Item> getItems() {
        return items;
    }

    public static final class Item {
        private final String sku;
        private final long quantity;

        public Item(@NonNull String sku, long quantity) {
            this.sku = sku;
            this.quantity = quantity;
        }

        public @NonNull String getSku() {
            return sku;
        }

        public long getQuantity() {
            return quantity;
        }
    }
}

// Stand-in for the outside Privonor inventory module, written from its callers in this project (not the real code).
package com.privonor.android.inventory.entity.response;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * A page of the user's inventory.
 */
public final class InventoryResponse {
    private final List<Item> items;

    public InventoryResponse(@NonNull List<Item> items) {
        this.items = Collections.unmodifiableList(items);
    }

    public @NonNull List<Item> getItems() {
        return items;
    }

    public static final class Item {
        private final String sku;
        private final String name;
        private final String type;
        private final long quantity;

        public Item(@NonNull String sku, @NonNull String name, @NonNull String type, long quantity) {
            this.sku = sku;
            this.name = name;
            this.type = type;
            this.quantity = quantity;
        }

        public @NonNull String getSku() {
            return sku;
        }

        public @NonNull String getName() {
            return name;
        }

        public @NonNull String getType() {
            return type;
        }

        public long getQuantity() {
            return quantity;
        }
    }
}

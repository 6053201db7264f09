// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.response.items;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One page of a project's catalog.
 */
public final class VirtualItemsResponse {
    private final List<Item> items;
    private final boolean hasMore;
    private final Locale geoLocale;

    public VirtualItemsResponse(@NonNull List<Item> items, boolean hasMore, @Nullable Locale geoLocale) {
        this.items = Collections.unmodifiableList(items);
        this.hasMore = hasMore;
        this.geoLocale = geoLocale;
    }

    public @NonNull List<Item> getItems() {
        return items;
    }

    /** True when items follow after this page. */
    public boolean getHasMore() {
        return hasMore;
    }

    /** The locale found from the user's location, null when not known. */
    public @Nullable Locale getGeoLocale() {
        return geoLocale;
    }

    public static final class Item {
        private final String sku;
        private final String name;
        private final String type;
        private final Price price;

        public Item(@NonNull String sku, @NonNull String name, @NonNull String type, @Nullable Price price) {
            this.sku = sku;
            this.name = name;
            this.type = type;
            this.price = price;
        }

        public @NonNull String getSku() {
            return sku;
        }

        public @NonNull String getName() {
            return name;
        }

        /** For example "virtual_good". */
        public @NonNull String getType() {
            return type;
        }

        /** Null for a free item. */
        public @Nullable Price getPrice() {
            return price;
        }
    }

    public static final class Price {
        private final BigDecimal amountDecimal;
        private final String currencyId;

        public Price(@NonNull BigDecimal amountDecimal, @NonNull String currencyId) {
            this.amountDecimal = amountDecimal;
            this.currencyId = currencyId;
        }

        public @NonNull BigDecimal getAmountDecimal() {
            return amountDecimal;
        }

        public @NonNull String getCurrencyId() {
            return currencyId;
        }
    }
}

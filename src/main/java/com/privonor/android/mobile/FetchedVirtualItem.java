package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.Locale;
import java.util.Optional;

/**
 * A virtual item from the store together with the locale its price is shown in (the response's
 * geo locale or the requested one; none when neither applies).
 */
final class FetchedVirtualItem {
    private final @NonNull VirtualItemsResponse.Item virtualItem;
    private final @Nullable Locale locale;

    public FetchedVirtualItem(final @NonNull VirtualItemsResponse.Item virtualItem, final @Nullable Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    public @NonNull VirtualItemsResponse.Item getVirtualItem() {
        return this.virtualItem;
    }

    public @NonNull Optional<Locale> getLocale() {
        return Optional.ofNullable(this.locale);
    }
}

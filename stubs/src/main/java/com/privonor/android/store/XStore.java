// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.backend.Backend;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.event.EventResponse;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.List;

/**
 * Store calls. Each is synchronous and throws IllegalStateException on failure (unknown or
 * expired token, unknown sku, unknown order, ...).
 */
public final class XStore {
    private XStore() {
    }

    /**
     * A page of the project's catalog. The stand-in catalog has one language and no location or
     * personalisation, so language, additionalFields, country, useGeoLocale and personalizedOnly
     * change nothing and the geo locale is unknown (null).
     */
    public static @NonNull VirtualItemsResponse getVirtualItems(
            int projectId,
            @NonNull String token,
            int limit,
            int offset,
            @Nullable String language,
            @Nullable String additionalFields,
            @Nullable String country,
            boolean useGeoLocale,
            boolean personalizedOnly
    ) {
        return Backend.get().getVirtualItems(projectId, token, limit, offset);
    }

    /** Creates an order of quantity units of sku for the token's user. */
    public static @NonNull CreateOrderResponse createOrderBySku(
            int projectId,
            @NonNull String token,
            @NonNull String sku,
            @NonNull PaymentOptions options,
            long quantity,
            @Nullable String externalTransactionToken
    ) {
        return Backend.get().createOrder(projectId, token, sku, options, quantity);
    }

    /** token: the order owner's access token or the order's payment token. */
    public static @NonNull OrderResponse getOrder(int projectId, @NonNull String token, long orderId) {
        return Backend.get().getOrder(projectId, token, orderId);
    }

    /** The user's events not taken yet, oldest first; taking removes them. */
    public static @NonNull List<EventResponse> takeUserEvents(int projectId, @NonNull String token) {
        return Backend.get().takeUserEvents(projectId, token);
    }
}

// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.response.payment;

import androidx.annotation.NonNull;

/**
 * A created order: its id and the payment token that opens the payment screen for it.
 */
public final class CreateOrderResponse {
    private final long orderId;
    private final String token;

    public CreateOrderResponse(long orderId, @NonNull String token) {
        this.orderId = orderId;
        this.token = token;
    }

    public long getOrderId() {
        return orderId;
    }

    public @NonNull String getToken() {
        return token;
    }
}

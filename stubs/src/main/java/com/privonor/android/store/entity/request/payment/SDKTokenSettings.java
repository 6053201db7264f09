// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.NonNull;

/**
 * Settings for an order paid with an external transaction token.
 */
public final class SDKTokenSettings {
    private final String transactionToken;

    public SDKTokenSettings(@NonNull String transactionToken) {
        this.transactionToken = transactionToken;
    }

    public @NonNull String getTransactionToken() {
        return transactionToken;
    }
}

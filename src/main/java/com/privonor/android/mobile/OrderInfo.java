package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;

/**
 * An order created for a billing flow: its id, the payment token that opens the payment screen for
 * it, the sku bought and the values of the billing flow params that go into the purchase.
 */
final class OrderInfo {
    public final long orderId;
    public final @NonNull AccessToken accessToken;
    public final @NonNull NonEmptyString skuNe;
    public final @Nullable String developerPayload;
    public final @Nullable String externalTransactionId;
    public final @Nullable String obfuscatedAccountId;
    public final @Nullable String obfuscatedProfileId;

    public OrderInfo(
            final long orderId,
            final @NonNull AccessToken accessToken,
            final @NonNull NonEmptyString skuNe,
            final @Nullable String developerPayload,
            final @Nullable String externalTransactionId,
            final @Nullable String obfuscatedAccountId,
            final @Nullable String obfuscatedProfileId
    ) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.skuNe = skuNe;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }
}

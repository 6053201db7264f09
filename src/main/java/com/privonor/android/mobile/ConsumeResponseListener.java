package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the result of {@link BillingClient#consumeAsync}: the consumed purchase token, or null on an error.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}

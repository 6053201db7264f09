package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the result of {@link BillingClient#queryPurchasesAsync}; on an error the list is null.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}

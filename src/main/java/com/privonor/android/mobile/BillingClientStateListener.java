package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the result of {@link BillingClient#startConnection}.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}

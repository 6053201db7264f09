package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the result of an acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}

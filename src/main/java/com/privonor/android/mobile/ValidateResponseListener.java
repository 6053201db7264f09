package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the result of {@link BillingClient#validateAsync}: the validated purchase token, or null on an error.
 */
public interface ValidateResponseListener {
    void onValidateResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the result of {@link BillingClient#getAuthenticationToken}: the token, or null on an error.
 */
public interface IAuthenticationTokenCallback {
    void onAuthenticationTokenReceived(@NonNull BillingResult billingResult, @Nullable AuthToken authToken);
}

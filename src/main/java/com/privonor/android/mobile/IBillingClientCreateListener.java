/*
 * Callback pair for asynchronous client creation: one method gets the built client, the other the
 * error.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the outcome of {@link BillingClient.Builder#buildAsync}.
 */
public interface IBillingClientCreateListener {
    void onBillingClientCreated(@NonNull BillingClient instance);

    void onBillingClientCreateFailed(@NonNull BillingResult error);
}

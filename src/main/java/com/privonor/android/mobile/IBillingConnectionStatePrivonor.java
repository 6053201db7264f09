package com.privonor.android.mobile;

/**
 * A connection state of BillingClientImplPrivonor; the kinds are in BillingConnectionStatePrivonor.
 */
interface IBillingConnectionStatePrivonor extends IBillingConnectionState {
}

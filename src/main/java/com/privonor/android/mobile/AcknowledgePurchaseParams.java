package com.privonor.android.mobile;

/**
 * Parameters of an acknowledgement, which is not supported. It has no values and is only passed along.
 */
final class AcknowledgePurchaseParams {
}

package com.privonor.android.mobile;

/**
 * Parameters of a billing config request, which is not supported. It has no values and is only passed along.
 */
final class GetBillingConfigParams {
}

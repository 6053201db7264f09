package com.privonor.android.mobile;

/**
 * Parameters of a purchase history query, which is not supported. It has no values and is only passed along.
 */
final class QueryPurchaseHistoryParams {
}

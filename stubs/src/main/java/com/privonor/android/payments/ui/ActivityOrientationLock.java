// Stand-in for the outside Privonor payments module, written from its callers in this project (not the real code).
package com.privonor.android.payments.ui;

/**
 * Orientation the payment screen is locked to.
 */
public enum ActivityOrientationLock {
    PORTRAIT,
    LANDSCAPE
}

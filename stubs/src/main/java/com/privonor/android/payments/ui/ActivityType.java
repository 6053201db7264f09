// Stand-in for the outside Privonor payments module, written from its callers in this project (not the real code).
package com.privonor.android.payments.ui;

/**
 * How the payment screen is shown.
 */
public enum ActivityType {
    WEB_VIEW,
    CUSTOM_TABS,
    TRUSTED_WEB_ACTIVITY
}

// Stand-in for the outside Privonor inventory module, written from its callers in this project (not the real code).
package com.privonor.android.inventory.util;

/**
 * Analytics values the module sends with its requests. The stand-in only keeps them, as the login
 * module's stand-in does.
 */
public final class AnalyticsUtils extends com.privonor.android.login.util.AnalyticsUtils {
    private AnalyticsUtils() {
    }
}

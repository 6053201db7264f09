// Stand-in for the outside Privonor login module, written from its callers in this project (not the real code).
package com.privonor.android.login.util;

import androidx.annotation.Nullable;

/**
 * Analytics values the module sends with its requests. The stand-in only keeps them.
 */
public class AnalyticsUtils {
    private static volatile String sdk;
    private static volatile String sdkVersion;
    private static volatile String gameEngine;
    private static volatile String gameEngineVersion;

    protected AnalyticsUtils() {
    }

    public static void setSdk(@Nullable String value) {
        sdk = value;
    }

    public static void setSdkVersion(@Nullable String value) {
        sdkVersion = value;
    }

    public static void setGameEngine(@Nullable String value) {
        gameEngine = value;
    }

    public static void setGameEngineVersion(@Nullable String value) {
        gameEngineVersion = value;
    }
}

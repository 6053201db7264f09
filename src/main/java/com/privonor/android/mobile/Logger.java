/*
 * Writes messages to the Android log under one tag, filtering each call against a process-wide
 * threshold held in a static field that starts at LogLevel.ERROR and is replaced by init. Every
 * public formatting method checks isAllowed before formatting, so suppressed messages are never
 * formatted, and the private Impl methods pick the Log overload with or without a throwable.
 * Methods ending in D add a DEBUG check in front of the normal method, which then checks its own
 * level again.
 */
package com.privonor.android.mobile;

import android.util.Log;

final class Logger {
    static final boolean ALLOW_DEBUG_AND_MORE_EXPLICIT_LEVEL = true;
    static final String TAG = "PrivonorMobileSDK";

    /**
     * Volatile so a level set by init on one thread is seen by logging calls on other threads.
     */
    private static volatile LogLevel logLevel = LogLevel.ERROR;

    /**
     * Routes to the throwable overload when the Error carries one, so the stack trace reaches the
     * log; the message then goes through formatting with no arguments.
     */
    public static void debug(Error error) {
        if (error.throwable != null) debug(error.throwable, error.message);
        else debug(error.message);
    }

    public static void debug(String message, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            debugImpl(null, MiscUtils.formatString(message, args));
        }
    }

    public static void debug(Throwable t, String message, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) {
            debugImpl(t, MiscUtils.formatString(message, args));
        }
    }

    /**
     * Chooses the Log.d overload with the throwable when one is given, so its stack trace is
     * logged after the message.
     */
    private static void debugImpl(Throwable t, String message) {
        if (t != null) {
            Log.d(TAG, message, t);
        } else {
            Log.d(TAG, message);
        }
    }

    public static void error(Error error) {
        if (error.throwable != null) error(error.throwable, error.message);
        else error(error.message);
    }

    public static void error(String message, Object... args) {
        if (isAllowed(LogLevel.ERROR)) {
            errorImpl(null, MiscUtils.formatString(message, args));
        }
    }

    public static void error(Throwable t, String message, Object... args) {
        if (isAllowed(LogLevel.ERROR)) {
            errorImpl(t, MiscUtils.formatString(message, args));
        }
    }

    /**
     * Logs only when both checks pass: DEBUG must be allowed here, and ERROR must then be allowed
     * inside error().
     */
    public static void errorD(Error error) {
        if (isAllowed(LogLevel.DEBUG)) error(error);
    }

    public static void errorD(String message, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) error(message, args);
    }

    public static void errorD(Throwable t, String message, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) error(t, message, args);
    }

    private static void errorImpl(Throwable t, String message) {
        if (t != null) {
            Log.e(TAG, message, t);
        } else {
            Log.e(TAG, message);
        }
    }

    public static void info(String message, Object... args) {
        if (isAllowed(LogLevel.INFO)) {
            infoImpl(null, MiscUtils.formatString(message, args));
        }
    }

    public static void info(Throwable t, String message, Object... args) {
        if (isAllowed(LogLevel.INFO)) {
            infoImpl(t, MiscUtils.formatString(message, args));
        }
    }

    /**
     * Applies the DEBUG check first and then info's own INFO check, so both levels must be
     * allowed.
     */
    public static void infoD(String message, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) info(message, args);
    }

    private static void infoImpl(Throwable t, String message) {
        if (t != null) {
            Log.i(TAG, message, t);
        } else {
            Log.i(TAG, message);
        }
    }

    public static void init(LogLevel logLevel) {
        Logger.logLevel = logLevel;
    }

    /**
     * A level passes when it sits at or after the threshold in LogLevel's declaration order, since
     * enum compareTo compares ordinals; for example, with the threshold equal to the level itself
     * compareTo gives 0 and the message is written.
     */
    public static boolean isAllowed(LogLevel level) {
        return level.compareTo(logLevel) >= 0;
    }

    public static void verbose(String message, Object... args) {
        if (isAllowed(LogLevel.VERBOSE)) {
            verboseImpl(null, MiscUtils.formatString(message, args));
        }
    }

    private static void verboseImpl(Throwable t, String message) {
        if (t != null) {
            Log.v(TAG, message, t);
        } else {
            Log.v(TAG, message);
        }
    }

    public static void warn(Error error) {
        if (error.throwable != null) warn(error.throwable, error.message);
        else warn(error.message);
    }

    public static void warn(String message, Object... args) {
        if (isAllowed(LogLevel.WARN)) {
            warnImpl(null, MiscUtils.formatString(message, args));
        }
    }

    public static void warn(Throwable t, String message, Object... args) {
        if (isAllowed(LogLevel.WARN)) {
            warnImpl(t, MiscUtils.formatString(message, args));
        }
    }

    public static void warnD(Error error) {
        if (isAllowed(LogLevel.DEBUG)) warn(error);
    }

    public static void warnD(String message, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) warn(message, args);
    }

    public static void warnD(Throwable t, String message, Object... args) {
        if (isAllowed(LogLevel.DEBUG)) warn(t, message, args);
    }

    private static void warnImpl(Throwable t, String message) {
        if (t != null) {
            Log.w(TAG, message, t);
        } else {
            Log.w(TAG, message);
        }
    }
}

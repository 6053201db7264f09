package com.privonor.android.mobile;

/**
 * Log thresholds, declared from the most to the least verbose: Logger compares them by
 * declaration order.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An error message with an optional cause. Inside this package the name hides java.lang.Error.
 */
public final class Error {
    public final @NonNull String message;
    public final @Nullable Throwable throwable;

    private Error(@NonNull String message, @Nullable Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * The message is formatted with MiscUtils.formatString.
     */
    public static @NonNull Error of(@NonNull String format, @Nullable Object... args) {
        return new Error(MiscUtils.formatString(format, args), null);
    }

    public static @NonNull Error of(@Nullable Throwable throwable, @NonNull String format, @Nullable Object... args) {
        return new Error(MiscUtils.formatString(format, args), throwable);
    }

    /**
     * The message is taken as is, with no formatting.
     */
    public static @NonNull Error forMessage(@NonNull String message) {
        return new Error(message, null);
    }

    public static @NonNull Error forThrowable(@NonNull String message, @Nullable Throwable throwable) {
        return new Error(message, throwable);
    }

    /**
     * A copy whose message is the prefix, a space and this message.
     */
    public @NonNull Error withPrefix(@NonNull String prefix) {
        return new Error(prefix + " " + message, throwable);
    }

    /**
     * A result with code ERROR (6).
     */
    public @NonNull BillingResult toBillingResult() {
        return toBillingResult(BillingClient.BillingResponseCode.ERROR);
    }

    public @NonNull BillingResult toBillingResult(int responseCode) {
        return BillingResult.create(responseCode, message, throwable);
    }

    @Override
    public @NonNull String toString() {
        return throwable != null ? message + ": " + throwable : message;
    }
}

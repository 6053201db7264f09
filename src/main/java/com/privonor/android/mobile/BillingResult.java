package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable outcome of a billing operation: a {@link BillingClient.BillingResponseCode} and a
 * debug message, plus the throwable that caused a failure when there was one.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;
    private final Throwable throwable;

    private BillingResult(int responseCode, String debugMessage, @Nullable Throwable throwable) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.throwable = throwable;
    }

    public static @NonNull BillingResult create(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage, null);
    }

    public static @NonNull BillingResult create(int responseCode, String debugMessage, @Nullable Throwable throwable) {
        return new BillingResult(responseCode, debugMessage, throwable);
    }

    /**
     * An ERROR result for an operation attempted while the client is not in the expected state.
     */
    static @NonNull BillingResult forWrongState(
            @NonNull String operation,
            @NonNull String expectedState,
            @NonNull IBillingConnectionState current
    ) {
        return create(
                BillingClient.BillingResponseCode.ERROR,
                MiscUtils.buildWrongConnectionStateErrorMessage("[" + operation + "]", expectedState, current)
        );
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    @Override
    public @NonNull String toString() {
        return "BillingResult(code=" + responseCode + " message=" + debugMessage
                + (throwable != null ? " throwable=" + throwable : "") + ")";
    }
}

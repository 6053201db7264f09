package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Connection state of a billing client, as BillingClient reads it. States are immutable and
 * toString gives the state's name.
 */
public interface IBillingConnectionState {
    boolean isDisconnected();

    boolean isConnecting();

    /**
     * True for every state in which the client is connected, authenticated ones included.
     */
    boolean isConnected();

    boolean isClosed();

    boolean isAuthenticated();

    /**
     * Runs the action at once on the calling thread, unless this state is the closed one.
     */
    default void ifNotClosed(@NonNull Runnable action) {
        if (!isClosed()) {
            action.run();
        }
    }
}

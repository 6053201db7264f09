package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * The signed-in user's access token.
 */
public final class AuthToken {
    private final String token;

    public AuthToken(@NonNull String token) {
        this.token = Objects.requireNonNull(token, "token");
    }

    public @NonNull String getToken() {
        return token;
    }

    /**
     * Shows only the token's length, so logging an AuthToken does not leak it.
     */
    @Override
    public @NonNull String toString() {
        return "AuthToken(length=" + token.length() + ")";
    }
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable result of a sign-in: the access token, the refresh token (if any) and the token's
 * expiry (if any). The expiry is copied in and out, as Date is mutable.
 */
public final class LoginInfo {
    private final AuthToken token;
    private final @Nullable String refreshToken;
    private final @Nullable Long tokenExpiryMillis;

    public LoginInfo(@NonNull AuthToken token, @Nullable String refreshToken, @Nullable Date tokenExpiryTime) {
        this.token = Objects.requireNonNull(token, "token");
        this.refreshToken = refreshToken;
        this.tokenExpiryMillis = tokenExpiryTime != null ? tokenExpiryTime.getTime() : null;
    }

    public @NonNull AuthToken getToken() {
        return token;
    }

    public @NonNull Optional<String> getRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }

    /**
     * Empty when the token has no expiry.
     */
    public @NonNull Optional<Date> getTokenExpiryTime() {
        return Optional.ofNullable(tokenExpiryMillis).map(Date::new);
    }
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * The outcome of a successful (re)authentication. WithNewToken carries a token that was just
 * issued, so the Privonor modules must be set up with it; WithExistingToken reuses the token the
 * client already works with.
 */
abstract class AuthPayload {
    public final AuthenticatorWithToken authenticatorWithToken;

    private AuthPayload(@NonNull AuthenticatorWithToken authenticatorWithToken) {
        this.authenticatorWithToken = Objects.requireNonNull(authenticatorWithToken, "authenticatorWithToken");
    }

    static final class WithNewToken extends AuthPayload {
        WithNewToken(@NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }

    static final class WithExistingToken extends AuthPayload {
        WithExistingToken(@NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

import java.util.Date;
import java.util.Optional;

final class AuthUtilsPrivonor {

    private AuthUtilsPrivonor() {
    }

    static @NonNull LoginConfig makeLoginConfig(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oauth2ClientId) {
        return new LoginConfig(loginUuid.value, oauth2ClientId.value);
    }

    /**
     * XLogin's stored token, when there is one and it has not expired. XLogin gives the expiry in
     * Unix seconds; no expiry means the token does not expire.
     */
    static @NonNull Either<Error, AuthToken> getCurrentAuthToken() {
        final Optional<NonEmptyString> token = NonEmptyString.of(XLogin.getToken());
        if (!token.isPresent()) {
            return Either.left(Error.forMessage("No Privonor login token is stored"));
        }

        final Long expiryUnixTime = XLogin.getTokenExpireTime();
        if (expiryUnixTime != null && expiryUnixTime * 1000L <= System.currentTimeMillis()) {
            return Either.left(Error.of(
                    "The stored Privonor login token has expired (expiryTime=%s)",
                    new Date(expiryUnixTime * 1000L)
            ));
        }

        return Either.right(new AuthToken(token.get().getString()));
    }
}

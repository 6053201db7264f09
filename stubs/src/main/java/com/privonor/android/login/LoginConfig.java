// Stand-in for the outside Privonor login module, written from its callers in this project (not the real code).
package com.privonor.android.login;

import androidx.annotation.NonNull;

/**
 * The login project (login id) and OAuth 2.0 client the module signs users in with.
 */
public final class LoginConfig {
    private final String loginId;
    private final int oauth2ClientId;

    public LoginConfig(@NonNull String loginId, int oauth2ClientId) {
        this.loginId = loginId;
        this.oauth2ClientId = oauth2ClientId;
    }

    public @NonNull String getLoginId() {
        return loginId;
    }

    public int getOauth2ClientId() {
        return oauth2ClientId;
    }
}

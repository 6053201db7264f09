package com.privonor.android.mobile;

/**
 * The OAuth 2.0 client id of the login project, handed to the login config.
 */
public final class OAuth2ClientId {
    public final int value;

    public OAuth2ClientId(int value) {
        this.value = value;
    }
}

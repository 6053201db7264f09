// Stand-in for the outside Privonor login module, written from its callers in this project (not the real code).
package com.privonor.android.login.ui;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.backend.Backend;

/**
 * The login widget. It shows nothing: when resumed it signs in the stand-in user of the login id
 * it was given and finishes with RESULT_OK and the new token data (RESULT_FIRST_USER and an error
 * message if that fails). Back finishes it with RESULT_CANCELED.
 */
public class LoginWidgetActivity extends Activity {
    public static final String EXTRA_LOGIN_ID = "com.privonor.android.login.LOGIN_ID";
    public static final String EXTRA_LOCALE = "com.privonor.android.login.LOCALE";
    public static final String EXTRA_TOKEN = "com.privonor.android.login.TOKEN";
    public static final String EXTRA_REFRESH_TOKEN = "com.privonor.android.login.REFRESH_TOKEN";
    public static final String EXTRA_EXPIRY_SECS = "com.privonor.android.login.EXPIRY_SECS";
    public static final String EXTRA_ERROR = "com.privonor.android.login.ERROR";

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        try {
            final String loginId = getIntent().getStringExtra(EXTRA_LOGIN_ID);
            if (loginId == null) {
                throw new IllegalStateException("No login id given to the login widget");
            }
            final Backend.Session session = Backend.get().signIn(loginId);
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_TOKEN, session.accessToken)
                    .putExtra(EXTRA_REFRESH_TOKEN, session.refreshToken)
                    .putExtra(EXTRA_EXPIRY_SECS, session.expirySecs));
        } catch (IllegalStateException e) {
            setResult(RESULT_FIRST_USER, new Intent().putExtra(EXTRA_ERROR, e.getMessage()));
        }
        finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}

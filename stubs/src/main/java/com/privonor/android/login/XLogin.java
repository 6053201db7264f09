// Stand-in for the outside Privonor login module, written from its callers in this project (not the real code).
package com.privonor.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.backend.Backend;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;
import com.privonor.android.login.ui.LoginWidgetActivity;

/**
 * Sign-in. The stored token data (what the real module keeps on the device) is held by the
 * backend as its device session, so Backend.reset() forgets it too. Callbacks run synchronously
 * on the calling thread.
 */
public final class XLogin {
    /** Request code the login widget is started with. */
    public static final int RC_AUTH_WIDGET = 31_001;

    private static volatile LoginConfig config;

    private XLogin() {
    }

    public static void init(@NonNull Context context, @NonNull LoginConfig loginConfig) {
        config = loginConfig;
    }

    public static @Nullable String getToken() {
        final Backend.Session session = Backend.get().getDeviceSession();
        return session != null ? session.accessToken : null;
    }

    /** Unix seconds, null without token data. */
    public static @Nullable Long getTokenExpireTime() {
        final Backend.Session session = Backend.get().getDeviceSession();
        return session != null ? session.expirySecs : null;
    }

    public static boolean canRefreshToken() {
        final String refreshToken = getRefreshToken();
        return refreshToken != null && !refreshToken.isEmpty();
    }

    public static @Nullable String getRefreshToken() {
        final Backend.Session session = Backend.get().getDeviceSession();
        return session != null ? session.refreshToken : null;
    }

    public static void setTokenData(@NonNull String token, @NonNull String refreshToken, long expirySecs) {
        Backend.get().saveDeviceSession(new Backend.Session(token, refreshToken, expirySecs));
    }

    /** Exchanges the stored refresh token at the backend and stores the new token data. */
    public static void refreshToken(@NonNull RefreshTokenCallback callback) {
        final Backend.Session newSession;
        try {
            if (!canRefreshToken()) {
                throw new IllegalStateException("No refresh token stored");
            }
            newSession = Backend.get().refreshSession(getRefreshToken());
        } catch (IllegalStateException e) {
            callback.onError(e, e.getMessage());
            return;
        }
        Backend.get().saveDeviceSession(newSession);
        callback.onSuccess();
    }

    /** Starts the login widget for result (RC_AUTH_WIDGET); finish with finishAuthWithPrivonorWidget. */
    public static void startAuthWithPrivonorWidget(
            @NonNull Activity activity,
            @NonNull StartPrivonorWidgetAuthCallback callback,
            @Nullable String locale
    ) {
        try {
            final LoginConfig loginConfig = config;
            if (loginConfig == null) {
                throw new IllegalStateException("XLogin is not initialised");
            }
            final Intent intent = new Intent(activity, LoginWidgetActivity.class)
                    .putExtra(LoginWidgetActivity.EXTRA_LOGIN_ID, loginConfig.getLoginId())
                    .putExtra(LoginWidgetActivity.EXTRA_LOCALE, locale);
            activity.startActivityForResult(intent, RC_AUTH_WIDGET);
        } catch (RuntimeException e) {
            callback.onError(e, e.getMessage());
            return;
        }
        callback.onAuthStarted();
    }

    /**
     * RESULT_OK with token data: the data is stored, then onAuthSuccess. RESULT_CANCELED:
     * onAuthCancelled. Anything else (or another request code): onAuthError.
     */
    public static void finishAuthWithPrivonorWidget(
            @NonNull Activity activity,
            int requestCode,
            int resultCode,
            @Nullable Intent data,
            @NonNull FinishPrivonorWidgetAuthCallback callback
    ) {
        if (requestCode != RC_AUTH_WIDGET) {
            final String message = "Not a login widget result (request_code=" + requestCode + ")";
            callback.onAuthError(new IllegalStateException(message), message);
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onAuthCancelled();
            return;
        }
        final String token = data != null ? data.getStringExtra(LoginWidgetActivity.EXTRA_TOKEN) : null;
        final String refreshToken = data != null ? data.getStringExtra(LoginWidgetActivity.EXTRA_REFRESH_TOKEN) : null;
        if (resultCode == Activity.RESULT_OK && token != null && refreshToken != null
                && data.hasExtra(LoginWidgetActivity.EXTRA_EXPIRY_SECS)) {
            setTokenData(token, refreshToken, data.getLongExtra(LoginWidgetActivity.EXTRA_EXPIRY_SECS, 0L));
            callback.onAuthSuccess();
        } else {
            final String error = data != null ? data.getStringExtra(LoginWidgetActivity.EXTRA_ERROR) : null;
            final String message = error != null ? error : "The login widget failed (result_code=" + resultCode + ")";
            callback.onAuthError(new IllegalStateException(message), message);
        }
    }
}

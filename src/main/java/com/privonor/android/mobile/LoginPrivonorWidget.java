/*
 * Runs login through the XLogin SDK: it initializes the SDK from Args, then reuses the current
 * token, refreshes it with a stored refresh token, or opens a proxy activity that hosts the SDK's
 * authentication widget. Each path finishes by completing a CompletableFuture holding either an
 * Error or a LoginInfo, and the public entry points hand that result to the caller's callback
 * through MainThreadScheduler. When refreshToken is called with interactiveFallback set, a failed
 * refresh chains into startInternal. XLogin is shared state: init comes before any token or widget
 * call, and makeResultForCurrentToken reads the token back from it after success.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

@SuppressWarnings({ "unused", "SameParameterValue", "RedundantSuppression" })
public final class LoginPrivonorWidget {

    // Immutable parameter bundle; each with* method returns a new copy with one field replaced.
    public static final class Args {
        private final LoginUuid loginUuid;
        private final OAuth2ClientId oauth2ClientId;
        private final LocaleInfo locale;
        private final OpenMode openMode;

        public Args(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oauth2ClientId) {
            // Defaults to no locale and to SilentWithInteractiveFallback, so the widget opens only
            // when no usable token exists.
            this(loginUuid, oauth2ClientId, null, OpenMode.SilentWithInteractiveFallback);
        }

        public Args(
                @NonNull LoginUuid loginUuid,
                @NonNull OAuth2ClientId oauth2ClientId,
                @Nullable LocaleInfo locale,
                @NonNull OpenMode openMode
        ) {
            this.loginUuid = loginUuid;
            this.oauth2ClientId = oauth2ClientId;
            this.locale = locale;
            this.openMode = openMode;
        }

        public @Nullable LocaleInfo getLocale() {
            return locale;
        }

        public @NonNull LoginUuid getLoginUuid() {
            return loginUuid;
        }

        public @NonNull OAuth2ClientId getOAuth2ClientId() {
            return oauth2ClientId;
        }

        public @NonNull OpenMode getOpenMode() {
            return openMode;
        }

        /**
         * Only the login UUID and client ID go into the SDK config; startInternal reads locale and
         * openMode directly.
         */
        @NonNull LoginConfig toLoginConfig() {
            return AuthUtilsPrivonor.makeLoginConfig(loginUuid, oauth2ClientId);
        }

        public @NonNull Args withLocale(@Nullable LocaleInfo locale) {
            return new Args(getLoginUuid(), getOAuth2ClientId(), locale, getOpenMode());
        }

        public @NonNull Args withLoginUuid(@NonNull LoginUuid loginUuid) {
            return new Args(loginUuid, getOAuth2ClientId(), getLocale(), getOpenMode());
        }

        public @NonNull Args withOAuth2ClientId(@NonNull OAuth2ClientId oauth2ClientId) {
            return new Args(getLoginUuid(), oauth2ClientId, getLocale(), getOpenMode());
        }

        public @NonNull Args withOpenMode(@NonNull OpenMode openMode) {
            return new Args(getLoginUuid(), getOAuth2ClientId(), getLocale(), openMode);
        }
    }

    // Silent uses only an existing token and fails without one; SilentWithInteractiveFallback
    // tries the token and then the widget; Interactive always opens the widget.
    public enum OpenMode {
        Silent,
        SilentWithInteractiveFallback,
        Interactive
    }

    // A Left from AuthUtilsPrivonor passes through unchanged. A Right becomes a LoginInfo whose
    // refresh token is set only if XLogin reports it can refresh. The expiry is stored in Unix
    // seconds, so 1700000000 becomes a Date of 1700000000000 ms, and a null expiry gives a null
    // Date.
    private static @NonNull Either<Error, LoginInfo> makeResultForCurrentToken() {
        return AuthUtilsPrivonor.getCurrentAuthToken()
            .mapRight(
                validToken -> {
                    final Optional<Long> tokenExpiryUnixTime = Optional.ofNullable(XLogin.getTokenExpireTime());
                    return new LoginInfo(
                        validToken,
                        XLogin.canRefreshToken() ? XLogin.getRefreshToken() : null,
                        tokenExpiryUnixTime.map(t -> new Date(t * 1000L)).orElse(null)
                    );
                }
            );
    }

    // Pushes the caller's token data into XLogin and asks it to refresh. On any error, it opens
    // the widget via startInternal if interactiveFallback is true, and otherwise reports the
    // error. The callback gets the final result through MainThreadScheduler.
    public static void refreshToken(
        @NonNull LoginInfo loginInfo,
        @NonNull Context context,
        @NonNull Args args,
        boolean interactiveFallback,
        @UiThread @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        // Completed either inside the scheduled block or later by the SDK's refresh callback.
        final CompletableFuture<Either<Error, LoginInfo>> loginResult = new CompletableFuture<>();

        MainThreadScheduler.schedule(() -> {
            final Optional<String> currentRefreshToken = loginInfo.getRefreshToken();

            // With no refresh token this fails at once; with interactiveFallback the failure still
            // leads on to the widget.
            if (currentRefreshToken.isPresent()) {
                final StartStopWatch startStopWatch = new StartStopWatch();

                try {
                    // XLogin is initialized with this call's config before token data is stored,
                    // so the refresh runs against the given login UUID and client ID.
                    XLogin.init(context, args.toLoginConfig());

                    startStopWatch.stop(
                        false,
                        "[RefreshToken] Initialized XLogin",
                        s -> Logger.debug(s)
                    );

                    // A missing expiry falls back to the current time.
                    final Date tokenExpiryTime = loginInfo.getTokenExpiryTime().orElseGet(Date::new);

                    Logger.debug(String.format(
                        Locale.getDefault(),
                        "[RefreshToken] Updating token data (expiryTime=%s)",
                        tokenExpiryTime
                    ));

                    // XLogin takes expiry in seconds, so milliseconds are divided by 1000, e.g.
                    // 1700000000123 ms becomes 1700000000.
                    XLogin.setTokenData(
                        loginInfo.getToken().getToken(),
                        currentRefreshToken.get(),
                        tokenExpiryTime.getTime() / 1000L
                    );

                    // Checked after setTokenData, so it reflects the data just stored.
                    if (XLogin.canRefreshToken()) {
                        XLogin.refreshToken(
                            new RefreshTokenCallback() {
                                @Override
                                public void onError(Throwable throwable, String errorMessage) {
                                    final Error error = Error.forThrowable(String.format(
                                        Locale.getDefault(),
                                        "Received a failure callback from Privonor:\n%s",
                                        errorMessage
                                    ), throwable);

                                    Logger.error(error.withPrefix("[RefreshToken]"));
                                    FutureUtils.completeAsLeft(loginResult, error);
                                }

                                @Override
                                public void onSuccess() {
                                    Logger.debug("[RefreshToken] Received a success callback from Privonor");
                                    // The result is rebuilt from XLogin's current token instead of
                                    // the passed loginInfo, so the caller gets the refreshed token
                                    // and expiry.
                                    loginResult.complete(makeResultForCurrentToken());
                                }
                            }
                        );
                    } else {
                        FutureUtils.completeAsError(
                            loginResult,
                            "The login token cannot be refreshed due to the invalid refresh data"
                        );
                    }
                } catch (final Exception e) {
                    // Exceptions from init, setTokenData or starting the refresh become a Left, so
                    // the future still completes and the fallback can run.
                    Logger.errorD("Failed to refresh the login token", e);
                    FutureUtils.completeAsError(loginResult, "Failed to refresh the login token", e);
                }
            } else {
                FutureUtils.completeAsError(
                    loginResult,
                    "A valid refresh token is required to be able to refresh the login token"
                );
            }
        });

        // flatMapLeft leaves a Right alone. A Left is replaced either by a fresh startInternal
        // run, whose behavior follows args.getOpenMode(), or by the same error.
        FutureUtils.ifCompleted(
            FutureUtils.flatMapLeft(
                loginResult,
                error -> interactiveFallback ? startInternal(context, args) : FutureUtils.completedAsLeft(error)
            ),
            result -> MainThreadScheduler.schedule(() -> callback.accept(result))
        );
    }

    // Thin public wrapper that sends startInternal's result to the callback through
    // MainThreadScheduler.
    public static void start(
        @NonNull Context context,
        @NonNull Args args,
        @UiThread @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        FutureUtils.ifCompleted(
            startInternal(context, args),
            result -> MainThreadScheduler.schedule(() -> callback.accept(result))
        );
    }

    // Returns the future at once while the work runs in the scheduled block. It is package-private
    // so refreshToken can chain it as a fallback.
    static @NonNull CompletableFuture<Either<Error, LoginInfo>> startInternal(
            @NonNull Context context,
            @NonNull Args args
    ) {
        final CompletableFuture<Either<Error, LoginInfo>> loginResult = new CompletableFuture<>();

        MainThreadScheduler.schedule(() -> {
            // Shared by every callback below; each stop call logs one step of the flow.
            final StartStopWatch startStopWatch = new StartStopWatch();

            // ProxyActivity.open needs an Activity, so any other Context fails before XLogin is
            // touched.
            if (context instanceof Activity) {
                try {
                    final Activity activity = ((Activity) context);

                    XLogin.init(context, args.toLoginConfig());

                    startStopWatch.stop(
                        false,
                        "Initialized XLogin",
                        s -> Logger.debug(s)
                    );

                    // Both silent modes try the token XLogin already holds before showing any UI.
                    if (
                            args.getOpenMode() == OpenMode.Silent
                                    || args.getOpenMode() == OpenMode.SilentWithInteractiveFallback
                    ) {
                        // asRight drops the error detail; any Left counts as no token.
                        final Optional<LoginInfo> result = makeResultForCurrentToken().asRight();

                        if (result.isPresent()) {
                            FutureUtils.completeAsRight(loginResult, result.get());
                            // Returning here skips the proxy activity and the widget.
                            return;
                        } else if (args.getOpenMode() != OpenMode.SilentWithInteractiveFallback) {
                            FutureUtils.completeAsError(
                                loginResult,
                                "Were unable to login silently as no valid login information was present"
                            );
                            return;
                        }
                    }

                    // The proxy activity hosts the widget flow: its opened callback starts the
                    // widget, and its closed callback hands the activity result back to XLogin to
                    // finish authentication.
                    ProxyActivity.open(activity,
                    new ProxyActivity.IListener() {
                        @Override
                        public void onProxyActivityClosed(ProxyActivity.Result result) {
                            startStopWatch.stop(
                                    false,
                                    "Closed the authentication widget's proxy activity",
                                    s -> Logger.debug(s)
                            );

                            // A null result means the proxy closed without producing an activity
                            // result.
                            if (result != null) {
                                // The original activity is passed here because the proxy has
                                // already closed.
                                XLogin.finishAuthWithPrivonorWidget(
                                    activity,
                                    result.getRequestCode(),
                                    result.getCode(),
                                    result.getData(),
                                    new FinishPrivonorWidgetAuthCallback() {
                                        @Override
                                        public void onAuthCancelled() {
                                            Logger.verbose(
                                                "Authentication via the widget has been canceled."
                                            );
                                            startStopWatch.stop(
                                                false,
                                                "Authentication widget cancelled",
                                                s -> Logger.debug(s)
                                            );
                                            FutureUtils.completeAsError(
                                                loginResult,
                                                "Authentication using the widget has been canceled."
                                            );
                                        }

                                        @Override
                                        public void onAuthError(Throwable throwable, String error) {
                                            startStopWatch.stop(
                                                false,
                                                "Authentication widget failed",
                                                s -> Logger.debug(s)
                                            );
                                            FutureUtils.completeAsError(
                                                loginResult,
                                                String.format(
                                                    Locale.getDefault(),
                                                    "Authentication using the widget has failed (%s).",
                                                    error
                                                ),
                                                throwable
                                            );
                                        }

                                        @Override
                                        public void onAuthSuccess() {
                                            Logger.verbose(
                                                "Authentication using the widget has been successful."
                                            );
                                            startStopWatch.stop(
                                                false,
                                                "Authentication widget succeeded",
                                                s -> Logger.debug(s)
                                            );
                                            // Like the refresh path, success reads the new token
                                            // back from XLogin.
                                            loginResult.complete(makeResultForCurrentToken());
                                        }
                                    }
                                );
                            } else {
                                FutureUtils.completeAsError(
                                    loginResult,
                                    "Privonor Login activity closed unexpectedly."
                                );
                            }
                        }

                        @Override
                        public void onProxyActivityOpened(@NonNull Activity proxyActivity) {
                            startStopWatch.stop(
                                false,
                                "Opened a proxy activity for authentication widget",
                                s -> Logger.debug(s)
                            );

                            // With no locale set, null is passed to the widget start call.
                            final String localeStr = Optional.ofNullable(args.getLocale())
                                    .map(LocaleInfo::toString)
                                    .orElse(null);

                            XLogin.startAuthWithPrivonorWidget(
                                proxyActivity,
                                new StartPrivonorWidgetAuthCallback() {
                                    // Only logs; the future stays pending until the proxy activity
                                    // closes.
                                    @Override
                                    public void onAuthStarted() {
                                        Logger.verbose("Authentication widget has been successfully opened.");
                                        startStopWatch.stop(
                                                false,
                                                "Opened an authentication widget",
                                                s -> Logger.debug(s)
                                        );
                                    }

                                    // The widget could not start, so an error is reported without
                                    // waiting for the proxy to close.
                                    @Override
                                    public void onError(Throwable throwable, String error) {
                                        FutureUtils.completeAsError(
                                            loginResult,
                                            String.format(
                                                Locale.getDefault(),
                                                "Failed to open authentication widget (%s)",
                                                error
                                            ),
                                            throwable
                                        );
                                    }
                                },
                                localeStr
                            );
                        }
                    });
                } catch (final Exception e) {
                    // Catches exceptions thrown by init or by opening the proxy activity in this
                    // block.
                    Logger.errorD(
                        "Failed to start a proxy activity for the authentication widget.",
                        e
                    );
                    FutureUtils.completeAsError(
                        loginResult,
                        "Failed to start a proxy activity for the authentication widget.",
                        e
                    );
                }
            } else {
                // The same message is logged and returned as the Left error.
                Logger.errorD(
                    "Failed to open the authentication widget due to the passed context not being a valid activity."
                );
                FutureUtils.completeAsError(
                    loginResult,
                    "Failed to open the authentication widget due to the passed context not being a valid activity."
                );
            }
        });

        return loginResult;
    }
}

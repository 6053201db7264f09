package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * A signed-in session: its token, plus what is needed to renew the token when it expires.
 */
final class AuthenticatorWithToken {
    public final AuthToken authToken;
    private final LoginInfo loginInfo;
    private final LoginPrivonorWidget.Args args;

    AuthenticatorWithToken(@NonNull LoginInfo loginInfo, @NonNull LoginPrivonorWidget.Args args) {
        this.loginInfo = Objects.requireNonNull(loginInfo, "loginInfo");
        this.args = Objects.requireNonNull(args, "args");
        this.authToken = loginInfo.getToken();
    }

    /**
     * Completes at once with this token as WithExistingToken while it has no expiry or the expiry
     * is still ahead. Otherwise refreshes it (falling back to the login widget) and completes with
     * the new token as WithNewToken; a failure becomes an ERROR (6) result.
     */
    @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(
            @NonNull Context context,
            @NonNull ThreadPool threadPool
    ) {
        final boolean isValid = loginInfo.getTokenExpiryTime()
                .map(expiry -> expiry.after(new Date()))
                .orElse(true);
        if (isValid) {
            return CompletableFuture.completedFuture(Either.right(new AuthPayload.WithExistingToken(this)));
        }

        Logger.debug("[Reauthenticate] The login token has expired, refreshing it");
        final CompletableFuture<Either<Error, LoginInfo>> refreshed = new CompletableFuture<>();
        LoginPrivonorWidget.refreshToken(loginInfo, context, args, true, refreshed::complete);

        return FutureUtils.map(
                refreshed,
                result -> toNewTokenPayload(result, args),
                threadPool.getExecutorService()
        );
    }

    /**
     * A sign-in result as an authentication result: the new LoginInfo as WithNewToken, or the
     * error as an ERROR (6) result.
     */
    static @NonNull Either<BillingResult, AuthPayload> toNewTokenPayload(
            @NonNull Either<Error, LoginInfo> result,
            @NonNull LoginPrivonorWidget.Args args
    ) {
        if (result.isLeft()) {
            return Either.left(result.getLeft().toBillingResult());
        }
        return Either.right(new AuthPayload.WithNewToken(new AuthenticatorWithToken(result.getRight(), args)));
    }
}

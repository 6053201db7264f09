package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorFactory {

    private AuthenticatorFactory() {
    }

    /**
     * Signs the user in through the login widget (or its stored token, per the Args' open mode).
     * Completes with the new token as WithNewToken, or with the login error as an ERROR (6) result.
     */
    static @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
            @NonNull Config.Integration.Privonor.Authentication auth,
            @NonNull Context context,
            @NonNull ThreadPool threadPool
    ) {
        final LoginPrivonorWidget.Args args = auth.getWidgetArgs();

        return FutureUtils.map(
                LoginPrivonorWidget.startInternal(context, args),
                result -> AuthenticatorWithToken.toNewTokenPayload(result, args),
                threadPool.getExecutorService()
        );
    }
}

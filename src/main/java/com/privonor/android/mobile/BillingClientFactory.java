/*
 * Turns the client's arguments into an implementation future. Only one integration type is
 * accepted, and its implementation is built synchronously, so every return hands back a future
 * that is already complete.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

/**
 * Builds the implementation for the configured integration.
 */
final class BillingClientFactory {

    private BillingClientFactory() {}

    /**
     * Completes with the implementation, or with DEVELOPER_ERROR for an unsupported (or missing)
     * integration, or with ERROR when creating the implementation throws.
     */
    static @NonNull CompletableFuture<Either<BillingResult, IBillingClientImpl>> create(@NonNull BillingClientImplArgs args) {
        final Config config = args.getConfig();
        final Config.Integration integration = config.getIntegration();
        // instanceof is false for null, so a missing integration falls through to the
        // DEVELOPER_ERROR branch below, just like an unsupported type.
        if (integration instanceof Config.Integration.Privonor) {
            try {
                // The implementation gets the same Config object, now typed as
                // ConfigWithoutIntegration, along with the context, pool and listener; the
                // integration itself goes in separately as the first argument.
                final IBillingClientImpl impl = new BillingClientImplPrivonor(
                        (Config.Integration.Privonor) integration,
                        new BillingClientImplArgsBase<ConfigWithoutIntegration>(config, args.getContext(), args.getThreadPool(), args.getListener())
                );
                return CompletableFuture.completedFuture(Either.right(impl));
            } catch (Exception e) {
                final Error error = Error.of(e, "Failed to create a billing client");
                Logger.errorD(error);
                return CompletableFuture.completedFuture(Either.left(error.toBillingResult()));
            }
        }
        // The message names the integration's simple class name, or "none" when the config holds
        // no integration.
        return CompletableFuture.completedFuture(Either.left(BillingResult.create(
                BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                "Unsupported integration: " + (integration != null ? integration.getClass().getSimpleName() : "none")
        )));
    }
}

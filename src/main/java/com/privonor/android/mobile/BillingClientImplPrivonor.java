/*
 * Implements the billing client on the Privonor store, payments and inventory modules, and tracks
 * its life in one volatile connection state: Disconnected, Connecting, Connected, then
 * Authenticated or AuthenticatedWithProducts after sign-in, and Closed after endConnection. Most
 * public calls return at once and run as CompletableFuture chains of Either values on the thread
 * pool's executor. Most of them first pass through authenticateAsync, which creates, shares or
 * renews the authenticated state and its auth future. That state carries the store, purchase and
 * event managers the calls use, plus caches of pending product and purchase queries. Reads that
 * lead to a state change are grouped inside synchronized(this), and most final results are dropped
 * when the client closed in the meantime.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.MobileSettings;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SDKTokenSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.Solution;
import com.privonor.android.store.entity.request.payment.TrackingId;
import com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Billing client that runs purchases through Privonor. Results of asynchronous work reach listeners
 * through scheduleOnMainThread.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {

    /**
     * Request code passed to startActivityForResult and compared with the code carried by the
     * ProxyActivity result. Both purchase flows use it, so a result bearing any other code is
     * handled as an unexpected close of the payment screen. Math.abs turns the negative literal
     * into a positive int before it is used.
     */
    private static final int RC_PRIVONOR_PAYMENT = Math.abs(-1_881_982_296);
    /**
     * When true, a CANCELLED status from the payment screen is not taken on its own word. The
     * product-based flow polls the order status through checkOrderStatusAsync and reports what the
     * server says, so a payment that went through on the server still yields a purchase.
     */
    private static final boolean FORCE_DOUBLE_CHECK_PAYMENT_CANCELLATION = true;
    /**
     * Used by checkOrderStatusAsync. Once the same CREATED or AUTHORIZED status has been counted
     * this many times in a row, polling stops and that status is taken as final. The count starts
     * at 0 on the first sighting, so five repeats after it, six answers in all, end the polling.
     */
    private static final int NON_PENDING_ORDER_STATUS_REQUERY_MAX_ATTEMPT_COUNT = 5;

    /**
     * Keys of the custom parameters that createOrderAsync attaches to a new order. Each key is
     * added only when its value from the payments config or the BillingFlowParams is non-empty,
     * and the tracking ID key only when the tracking ID parses.
     */
    static final class CustomParams {
        static final String CUSTOM_USER_ID = "custom_user_id";
        static final String CUSTOM_PAYLOAD = "custom_payload";
        static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
        static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
        static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
        static final String CUSTOM_TRACKING_ID = "custom_tid";
    }

    /**
     * Integration settings. The authentication part supplies the config given to
     * AuthenticatorFactory and the project ID used for the store manager, the inventory module and
     * the event manager; the optional events part decides which purchase manager authenticateAsync
     * builds.
     */
    private final Config.Integration.Privonor integration;
    /**
     * Shared executor source for every asynchronous step of this client. endConnection calls
     * shutdownNow on its executor, so work submitted after that point cannot run.
     */
    private final ThreadPool threadPool;
    /**
     * Built once per client from the application context and handed to each PrivonorEventManager
     * that authenticateAsync creates.
     */
    private final FocusMonitor focusMonitor;
    /**
     * Current connection state. Volatile so that the executor threads and the main thread see the
     * latest value; sequences that read the state and then replace it are wrapped in
     * synchronized(this) where they must not interleave. Starts as Disconnected until
     * startConnection runs.
     */
    private volatile IBillingConnectionStatePrivonor connectionState
            = BillingConnectionStatePrivonor.Disconnected.getInstance();

    /**
     * Passes the shared arguments to the superclass and takes the thread pool and the application
     * context from the same arguments.
     */
    BillingClientImplPrivonor(
            @NonNull Config.Integration.Privonor integration,
            @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> baseArgs) {

        super(baseArgs);

        this.integration = integration;
        this.threadPool = baseArgs.getThreadPool();
        // The application context is cast to Application, so the focus monitor is tied to the
        // whole app rather than to any activity passed in later to launchBillingFlow.
        this.focusMonitor = new FocusMonitor((Application)baseArgs.getContext().getApplicationContext());
    }

    // region BillingClientImpl API
    @Override
    public @NonNull BillingResult launchBillingFlow(@NonNull final Activity activity, @NonNull final BillingFlowTokenParams params) {
        // Token variant of the purchase flow: the caller supplies a payment token instead of a
        // product, so no order is created here. After the payment screen closes, the outcome is
        // read back from the server using the same token.
        final String token = params.getPaymentToken();
        final String developerPayload = params.getDeveloperPayload();
        // A closed client fails synchronously with SERVICE_DISCONNECTED. Any other state
        // continues; a client that cannot sign in is caught later by authenticateAsync or by the
        // isAuthenticated check on the main thread.
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        // Trims the token and keeps it only if something remains. For example "  abc " becomes
        // "abc", while a token of spaces becomes null and is rejected synchronously with
        // INVALID_PAYMENT_TOKEN.
        final NonEmptyString tokenNe = OptionalUtils.fold(
                NonEmptyString.of(token.trim()),
                Function.identity(), () -> null
        );
        if (tokenNe == null) {
            return BillingResultHelper.INVALID_PAYMENT_TOKEN;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();

        // The stopwatch exists only in debug mode; every timing log in this flow is guarded by a
        // null check on it.
        final StartStopWatch timer = common.debugEnabled ? new StartStopWatch() : null;
        // The sandbox flag is read once here and reused for the payment intent and every status
        // and order details query, so all calls of one flow use the same environment.
        final boolean isSandbox = common.isSandboxEnabled();
        Logger.debug("[LaunchBillingFlow] Sandbox: " + isSandbox);

        // Force privonor authentication in advance
        //  .. authentication
        FutureUtils.ifCompleted(
                authenticateAsync(timer != null
                        ? stopwatch -> stopwatch.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                        : null
                ),
                eitherAuth -> scheduleOnMainThread(() -> {
                    // Collects the outcome of the whole flow: a failure, or a pair of the server's
                    // status info and the purchases built from it. Each branch below completes it,
                    // and the handler registered after the fold turns it into one
                    // onPurchasesUpdated call or one log line.
                    final CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo, List<Purchase>>>> futureResult =
                            new CompletableFuture<>();

                    // A failed authentication completes the flow at once with its BillingResult,
                    // so no screen is opened; a successful one continues with the payment screen.
                    eitherAuth.voidFold(
                            error -> FutureUtils.completeAsLeft(futureResult, error),
                            auth -> {
                                try {
                                    new XPayments.IntentBuilder(activity)
                                            .accessToken(new AccessToken("dummy"))
                                            .isSandbox(isSandbox)
                                            .setPayStationClosedCallback(byUser -> {})
                                            .build();
                                } catch (Exception e) {
                                    // NOP
                                }

                                // Check if we haven't dispose before a pending authentication finished
                                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                // The state is read again because authentication finished
                                // asynchronously, and the client may have been closed, or the
                                // sign-in undone, before this main-thread task ran. Any state that
                                // is not authenticated ends the flow with a wrong-state result.
                                if (connectionState.isAuthenticated()) {

                                    //  .. run payment flow
                                    final AccessToken accessToken = new AccessToken(tokenNe.getString());
                                    try {
                                        // ProxyActivity is started over the caller's activity and
                                        // reports back through two callbacks: when it opens, it
                                        // launches the payment screen for a result; when it
                                        // closes, it hands over the result of that launch, or
                                        // null.
                                        ProxyActivity.open(activity, new ProxyActivity.IListener() {

                                            @Override
                                            public void onProxyActivityOpened(@NonNull Activity activity) {
                                                Logger.debug("Starting a proxy activity for payment");

                                                // The redirect host is built from the app's package
                                                // name, so for a package com.example.game it is
                                                // xpayment.com.example.game.
                                                final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(activity)
                                                        .accessToken(accessToken)
                                                        .setRedirectUriHost("xpayment." + getContext().getPackageName())
                                                        .isSandbox(isSandbox)
                                                ;

                                                // A missing activity config leaves the screen kind
                                                // and orientation at the builder defaults and turns
                                                // the system-browser flag off; the trusted web
                                                // activity image then falls back to the square
                                                // drawable.
                                                final Optional<ConfigWithoutIntegration.Payments.Activity> activityOpt =
                                                        Optional.ofNullable(paymentsConfig.getActivity());

                                                // The four-way fold picks the screen kind. Its first
                                                // case yields an empty Optional, so the builder
                                                // receives null there and keeps its own default.
                                                intentBuilder.setActivityType(
                                                        activityOpt.
                                                                flatMap(activityConfig ->
                                                                        activityConfig.fold(
                                                                                Optional::empty,
                                                                                () -> Optional.of(ActivityType.WEB_VIEW),
                                                                                () -> Optional.of(ActivityType.CUSTOM_TABS),
                                                                                activityTwaConfig -> Optional.of(ActivityType.TRUSTED_WEB_ACTIVITY)
                                                                        )
                                                                )
                                                                .orElse(null)
                                                );
                                                // The system browser is forced exactly when the
                                                // configured activity reports isSystem; with no
                                                // activity config the flag is false.
                                                intentBuilder.setForceSystemBrowser(
                                                        activityOpt
                                                                .filter(ConfigWithoutIntegration.Payments.Activity::isSystem)
                                                                .isPresent()
                                                );

                                                // Only the portrait and landscape constants lock the
                                                // orientation; any other configured value, or none
                                                // at all, passes null to the builder.
                                                intentBuilder.setActivityOrientationLock(
                                                        Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                                                .flatMap(activityOrientation -> {
                                                                    switch (activityOrientation) {
                                                                        case ConfigWithoutIntegration.Payments.ACTIVITY_ORIENTATION_LOCK_PORTRAIT:
                                                                            return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                                        case ConfigWithoutIntegration.Payments.ACTIVITY_ORIENTATION_LOCK_LANDSCAPE:
                                                                            return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                                        default:
                                                                            return Optional.empty();
                                                                    }
                                                                })
                                                                .orElse(null)
                                                );

                                                // For a trusted web activity with an image set, a
                                                // drawable ID or a file path becomes the image
                                                // reference, and a default image maps to the library
                                                // default. Any other activity kind, a missing image
                                                // or a missing activity config gets the square
                                                // drawable.
                                                intentBuilder.setTrustedWebActivityImage(
                                                        activityOpt
                                                                .flatMap(activityConfig ->
                                                                        Optional.ofNullable(activityConfig.mapIfTrustedWebActivity(ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity::getImage))
                                                                                .map(image ->
                                                                                        image.fold(
                                                                                                id -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                                                                                                path -> TrustedWebActivityImageRef.forFilepath(path.getPath()),
                                                                                                TrustedWebActivityImageRef::getDefault
                                                                                        )
                                                                                )
                                                                )
                                                                .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square))
                                                );

                                                // The payment screen is started from the proxy
                                                // activity rather than the caller's activity, so its
                                                // result arrives in onProxyActivityClosed below.
                                                activity.startActivityForResult(intentBuilder.build(), RC_PRIVONOR_PAYMENT);
                                            }

                                            @Override
                                            public void onProxyActivityClosed(@Nullable final ProxyActivity.Result result) {
                                                // A null result, or a result for another request
                                                // code, means the payment screen did not report back
                                                // and ends the flow with an error. The result code
                                                // and data are only logged; the outcome is decided
                                                // by the server status read below.
                                                if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                                    //  .. get the status of an order
                                                    Logger.debug(String.format(
                                                            Locale.getDefault(),
                                                            "Proxy activity received a payment result (resultCode=%d resultData=%s)",
                                                            result.getCode(),
                                                            result.getData()
                                                    ));
                                                    // Reads the order status for the token through
                                                    // runWithRetry and maps errors to BillingResult.
                                                    // Each attempt is a single read and nothing here
                                                    // polls a pending status again, so a status that has
                                                    // not finished yet reaches the unknown-status
                                                    // branch.
                                                    FutureUtils.voidFold(
                                                            FutureUtils.runWithRetry(() ->
                                                                    FutureUtils.mapLeft(
                                                                            Server.getOrderStatusAsync(
                                                                                    new AccessToken(tokenNe.getString()),
                                                                                    isSandbox,
                                                                                    threadPool.getExecutorService()
                                                                            ),
                                                                            Error::toBillingResult,
                                                                            threadPool.getExecutorService()
                                                                    ),
                                                                    threadPool.getExecutorService()
                                                            ),
                                                            error -> {
                                                                // A status that could not be read ends the flow with
                                                                // an error naming the token and the underlying debug
                                                                // message.
                                                                final Error fetchStatusError = Error.of(
                                                                        "Failed to query payment status (token=%s):\n  %s",
                                                                        tokenNe.getString(),
                                                                        error.getDebugMessage()
                                                                );
                                                                Logger.errorD(fetchStatusError);
                                                                FutureUtils.completeAsLeft(
                                                                        futureResult, fetchStatusError.toBillingResult()
                                                                );
                                                            },
                                                            status -> {
                                                                // Server statuses are folded into three payment
                                                                // outcomes: DONE counts as completed, CANCELED as
                                                                // cancelled, and every other status, pending ones
                                                                // included, as unknown.
                                                                final XPayments.Status forcedPaymentStatus;
                                                                switch (status.getStatus()) {
                                                                    case DONE:
                                                                        forcedPaymentStatus = XPayments.Status.COMPLETED;
                                                                        break;
                                                                    case CANCELED:
                                                                        forcedPaymentStatus = XPayments.Status.CANCELLED;
                                                                        break;
                                                                    default:
                                                                        forcedPaymentStatus = XPayments.Status.UNKNOWN;
                                                                }
                                                                // A fresh AccessToken built from the same token
                                                                // string authorises the order details request below.
                                                                final AccessToken accessToken = new AccessToken(tokenNe.getString());
                                                                // On completion the purchase is built from the
                                                                // completed order ID: the order details supply the
                                                                // SKU, and createBillingFlowResult turns that order
                                                                // ID and the status's invoice ID into a one-item
                                                                // purchase list.
                                                                if (forcedPaymentStatus == XPayments.Status.COMPLETED) {
                                                                    // A completed status without a completed order ID
                                                                    // still counts as success. The pair carries an empty
                                                                    // purchase list, which the final handler reports or
                                                                    // logs as handled on the backend.
                                                                    OptionalUtils.voidFold(
                                                                            status.getCompletedOrderId(),
                                                                            orderIdValue -> FutureUtils.voidFold(
                                                                                    Server.getOrderDetailsAsync(orderIdValue.intValue(), integration.getAuthentication().getProjectId(), accessToken, threadPool.getExecutorService(), isSandbox),
                                                                                    error -> {
                                                                                        // Order details that cannot be fetched fail the flow
                                                                                        // with an error naming the token, even though the
                                                                                        // server already reported the payment as done.
                                                                                        final Error fetchOrderDetailsError = Error.of(
                                                                                                "Failed to query information for an order (token=%s):\n  %s",
                                                                                                tokenNe.getString(),
                                                                                                error.message
                                                                                        );
                                                                                        Logger.errorD(fetchOrderDetailsError);
                                                                                        FutureUtils.completeAsLeft(
                                                                                                futureResult, fetchOrderDetailsError.toBillingResult()
                                                                                        );
                                                                                    },
                                                                                    orderDetails -> OptionalUtils.voidFold(
                                                                                            orderDetails.getSkus().stream().findFirst(),
                                                                                            sku -> {
                                                                                                final Either<BillingResult, List<Purchase>> eitherPurchases = createBillingFlowResult(
                                                                                                        new OrderInfo(orderIdValue, accessToken, sku, developerPayload, null, null, null),
                                                                                                        status.getInvoiceId()
                                                                                                );
                                                                                                // A failure from createBillingFlowResult stays a
                                                                                                // failure; a success is paired with the status so
                                                                                                // the final handler can log the invoice ID.
                                                                                                futureResult.complete(eitherPurchases.mapRight(purchases -> Pair.create(status, purchases)));
                                                                                            },
                                                                                            () -> {
                                                                                                // An order without any SKU cannot produce a
                                                                                                // purchase, so the flow fails with an error naming
                                                                                                // the token.
                                                                                                final Error missingProductError = Error.of(
                                                                                                        "Payment status doesn't contain the item information (token=%s)",
                                                                                                        tokenNe.getString()
                                                                                                );
                                                                                                Logger.errorD(missingProductError);
                                                                                                FutureUtils.completeAsLeft(
                                                                                                        futureResult, missingProductError.toBillingResult()
                                                                                                );
                                                                                            }
                                                                                    ),
                                                                                    threadPool.getExecutorService()
                                                                            ),
                                                                            () -> FutureUtils.completeAsRight(
                                                                                    futureResult, Pair.create(status, Collections.emptyList())
                                                                            )
                                                                    );
                                                                } else if (forcedPaymentStatus == XPayments.Status.CANCELLED) {
                                                                    // The cancellation is logged with the token and ends
                                                                    // the flow as a failure.
                                                                    final Error paymentCanceledError = Error.of(
                                                                            "Payment flow has been canceled by the user (token=%s)",
                                                                            tokenNe.getString()
                                                                    );
                                                                    Logger.errorD(paymentCanceledError);
                                                                    // Cancellation uses USER_CANCELED, as does the
                                                                    // cancellation path of checkOrderStatusAsync.
                                                                    FutureUtils.completeAsLeft(
                                                                            futureResult, paymentCanceledError.toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED)
                                                                    );
                                                                } else {
                                                                    // Reached for every server status other than DONE
                                                                    // and CANCELED, including states in which the
                                                                    // payment has not finished yet; the flow ends with a
                                                                    // generic failure naming the token.
                                                                    final Error unknownStatusError = Error.of(
                                                                            "Unknown payment status (token=%s)",
                                                                            tokenNe.getString()
                                                                    );
                                                                    Logger.errorD(unknownStatusError);
                                                                    FutureUtils.completeAsLeft(
                                                                            futureResult, unknownStatusError.toBillingResult()
                                                                    );
                                                                }
                                                            },
                                                            threadPool.getExecutorService()
                                                    );
                                                } else {
                                                    //  .. on incorrect response code|unspecified
                                                    //  .... assume some internal failure
                                                    FutureUtils.completeAsLeft(
                                                            futureResult, Error.of("Payments activity closed unexpectedly").toBillingResult()
                                                    );
                                                }
                                            }
                                        });
                                    } catch (Exception exception) {
                                        Logger.errorD("Failed to start a proxy activity for payment flow: ", exception);
                                        FutureUtils.completeAsLeft(
                                                futureResult, Error.of(exception, "Failed to start payment flow").toBillingResult()
                                        );
                                    }
                                } else {
                                    final BillingResult wrongState = BillingResult.forWrongState(
                                            "LaunchBillingFlow",
                                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                            connectionState
                                    );
                                    FutureUtils.completeAsLeft(futureResult, wrongState);
                                }
                            }
                    );
                    // Runs once the flow result is known, on an executor thread, and forwards it
                    // to the main thread.
                    FutureUtils.ifCompleted(
                            futureResult,
                            eitherStatus -> {
                                // Stops the stopwatch started at the beginning of the call, so the
                                // logged total covers authentication, the payment screen and the
                                // server queries.
                                if (timer != null) {
                                    timer.stop("[LaunchBillingFlow] Total", Logger::verbose);
                                }
                                // Nothing reaches the listener if the client was closed while the
                                // flow ran. A failure is reported with a null purchase list.
                                scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(
                                        () -> eitherStatus.voidFold(
                                                error -> getListener().onPurchasesUpdated(error, null),
                                                statusPurchasesPair -> {
                                                    // The status is kept only for its invoice ID, which
                                                    // the backend-handled log line below prints.
                                                    final Server.OrderStatusInfo status = statusPurchasesPair.first;
                                                    final List<Purchase> purchaseList = statusPurchasesPair.second;
                                                    // An empty list means the order completed without a
                                                    // completed order ID. It goes to the listener only when
                                                    // the params' override (if set) or else the payments
                                                    // config says so; otherwise it is only logged.
                                                    if (purchaseList.isEmpty() && !Optional.ofNullable(params.getInvokePurchasesUpdatedIfOrderIdMissingOverride())
                                                            .orElse(paymentsConfig.isInvokePurchasesUpdatedIfOrderIdMissing())) {
                                                        // Handled on the backend
                                                        Logger.info(
                                                                "[LaunchBillingFlow] Payment successful, the result is handled on the backend (invoice_id=%d)",
                                                                status.getInvoiceId()
                                                        );
                                                    } else {
                                                        // Reports OK with the purchase list, which is empty
                                                        // when the order ID was missing but the override or
                                                        // the config asked for the call anyway.
                                                        getListener().onPurchasesUpdated(BillingResultHelper.OK, purchaseList);
                                                    }
                                                }
                                        )
                                ));
                            },
                            threadPool.getExecutorService()
                    );
                }),
                threadPool.getExecutorService()
        );

        // OK here only means the flow was scheduled; its outcome arrives later through
        // onPurchasesUpdated or the backend log line.
        return BillingResultHelper.OK;
    }

    // Only a single product per purchase is supported.
    @Override
    public @NonNull BillingResult launchBillingFlow(@NonNull final Activity activity, @NonNull final BillingFlowParams billingFlowParams) {
        // Creates an Privonor order for the single requested product, then opens the payment screen
        // for it. Problems found up front are returned directly. After that, the method returns OK
        // once the work is scheduled, and everything later goes to onPurchasesUpdated.
        if (getBillingConnectionStateInternal().isClosed()) {
            // Returns SERVICE_DISCONNECTED synchronously on a closed client, before the product
            // list is looked at.
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        final List<BillingFlowParams.ProductDetailsParams> productDetailParamsList = billingFlowParams.productDetailsParamsList;
        // An empty product list is rejected synchronously with EMPTY_SKU_LIST.
        if (productDetailParamsList.isEmpty()) {
            return BillingResultHelper.EMPTY_SKU_LIST;
        }
        // More than one product is rejected synchronously, so from here on the list holds exactly
        // one entry and the order below is made for get(0).
        if (productDetailParamsList.size() > 1) {
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();

        // Debug-only stopwatch; each timing log in this flow checks it for null.
        final StartStopWatch timer = common.debugEnabled ? new StartStopWatch() : null;

        // As in the token flow, the sandbox flag is read once and used both for the payment intent
        // and for the status polling.
        final boolean isSandbox = common.isSandboxEnabled();
        Logger.debug("[LaunchBillingFlow] Sandbox: " + isSandbox);

        // Authentication and order creation form one future chain: a failed authentication skips
        // the order step, and its BillingResult flows straight to the main-thread handler.
        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        //  .. authentication
                        authenticateAsync(timer != null
                                ? stopwatch -> stopwatch.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                                : null
                        ),
                        auth -> {
                            // The state is read after authentication finished; an IAuthenticated
                            // state provides the store manager that creates the order.
                            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                            if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                // Order creation is wrapped in runWithRetry; each attempt calls
                                // createOrderAsync with the token from this authentication, the
                                // common and payments configs and the state's store manager.
                                final BillingConnectionStatePrivonor.IAuthenticated authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated)connectionState;
                                //  .. form order
                                return FutureUtils.runWithRetry(
                                        () -> createOrderAsync(
                                                billingFlowParams,
                                                productDetailParamsList.get(0),
                                                getContext(),
                                                auth.authenticatorWithToken,
                                                common,
                                                paymentsConfig,
                                                authenticatedState.getStoreManager(),
                                                threadPool,
                                                timer != null ? stopwatch -> stopwatch.stop("[LaunchBillingFlow] Formed an order", Logger::verbose) : null
                                        ),
                                        threadPool.getExecutorService()
                                );
                            } else {
                                // Without an authenticated state no order is created. The
                                // wrong-state result is logged unless the client is closed, and is
                                // returned so the main-thread handler can report it.
                                final BillingResult wrongState = BillingResult.forWrongState(
                                        "LaunchBillingFlow",
                                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                        connectionState
                                );
                                connectionState.ifNotClosed(() -> Logger.errorD(wrongState.toString()));
                                return FutureUtils.completedAsLeft(wrongState);
                            }
                        },
                        threadPool.getExecutorService()
                ),
                eitherOrderInfo -> scheduleOnMainThread(() -> {
                    // Final outcome of the flow: a failure, a purchase list, or an empty Optional
                    // meaning that this flow makes no onPurchasesUpdated call.
                    final CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> futureResult =
                            new CompletableFuture<>();

                    // A failure from authentication or order creation ends the flow without
                    // opening any screen.
                    eitherOrderInfo.voidFold(
                            error -> FutureUtils.completeAsLeft(futureResult, error),
                            orderInfo -> {
                                // The log line names the SKU, the new order ID and its access
                                // token.
                                Logger.debug(String.format(
                                        Locale.getDefault(),
                                        "Created an order for a product (sku=%s order_id=%d access_token=%s)",
                                        orderInfo.skuNe, orderInfo.orderId, orderInfo.accessToken
                                ));

                                // Check if we haven't dispose before a pending authentication finished
                                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                // Checked again on the main thread because the client may have
                                // been closed between order creation and this task.
                                if (connectionState.isAuthenticated()) {
                                    // The purchase manager is captured now and used when the
                                    // payment result arrives, even if the state has changed by
                                    // then.
                                    final PrivonorPurchaseManager manager = ((BillingConnectionStatePrivonor.IAuthenticated) connectionState).getPurchaseManager();
                                    //  .. run payment flow
                                    try {
                                        // Same proxy pattern as the token flow: open the payment
                                        // screen for a result, then read the result when the proxy
                                        // closes.
                                        ProxyActivity.open(activity, new ProxyActivity.IListener() {

                                            @Override
                                            public void onProxyActivityOpened(@NonNull Activity activity) {
                                                Logger.debug(String.format(
                                                        Locale.getDefault(),
                                                        "Starting a proxy activity for payment (order_id=%d accessToken=%s)",
                                                        orderInfo.orderId, orderInfo.accessToken
                                                ));

                                                // Unlike the token flow, no redirect host is set on
                                                // the intent; the order's own token from
                                                // createOrderAsync is the access token.
                                                final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(activity)
                                                        .accessToken(orderInfo.accessToken)
                                                        .isSandbox(isSandbox);

                                                // The screen kind, system-browser flag, orientation
                                                // lock and trusted web activity image below map the
                                                // payments config the same way the token flow does.
                                                final Optional<ConfigWithoutIntegration.Payments.Activity> activityOpt =
                                                        Optional.ofNullable(paymentsConfig.getActivity());

                                                intentBuilder.setActivityType(
                                                        activityOpt.
                                                                flatMap(activityConfig ->
                                                                        activityConfig.fold(
                                                                                Optional::empty,
                                                                                () -> Optional.of(ActivityType.WEB_VIEW),
                                                                                () -> Optional.of(ActivityType.CUSTOM_TABS),
                                                                                activityTwaConfig -> Optional.of(ActivityType.TRUSTED_WEB_ACTIVITY)
                                                                        )
                                                                )
                                                                .orElse(null)
                                                );
                                                intentBuilder.setForceSystemBrowser(
                                                        activityOpt
                                                                .filter(ConfigWithoutIntegration.Payments.Activity::isSystem)
                                                                .isPresent()
                                                );

                                                intentBuilder.setActivityOrientationLock(
                                                        Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                                                .flatMap(activityOrientation -> {
                                                                    switch (activityOrientation) {
                                                                        case ConfigWithoutIntegration.Payments.ACTIVITY_ORIENTATION_LOCK_PORTRAIT:
                                                                            return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                                        case ConfigWithoutIntegration.Payments.ACTIVITY_ORIENTATION_LOCK_LANDSCAPE:
                                                                            return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                                        default:
                                                                            return Optional.empty();
                                                                    }
                                                                })
                                                                .orElse(null)
                                                );

                                                intentBuilder.setTrustedWebActivityImage(
                                                        activityOpt
                                                                .flatMap(activityConfig ->
                                                                        Optional.ofNullable(activityConfig.mapIfTrustedWebActivity(ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity::getImage))
                                                                                .map(image ->
                                                                                        image.fold(
                                                                                                id -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                                                                                                path -> TrustedWebActivityImageRef.forFilepath(path.getPath()),
                                                                                                TrustedWebActivityImageRef::getDefault
                                                                                        )
                                                                                )
                                                                )
                                                                .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square))
                                                );

                                                // Started from the proxy activity, so the result
                                                // comes back in onProxyActivityClosed.
                                                activity.startActivityForResult(intentBuilder.build(), RC_PRIVONOR_PAYMENT);
                                            }

                                            @Override
                                            public void onProxyActivityClosed(@Nullable final ProxyActivity.Result result) {
                                                // Only a result for the payment request code is
                                                // read; a null result or any other code is treated
                                                // as an internal failure below.
                                                if (result != null && result.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                                    //  .. on success
                                                    //  .... complete
                                                    //  .. otherwise
                                                    //  .... get the status of an order
                                                    Logger.debug(
                                                            "Proxy activity received a payment result (resultCode=%d resultData=%s)",
                                                            result.getCode(),
                                                            result.getData()
                                                    );

                                                    // Here the payment screen's own status chooses the
                                                    // next step, unlike the token flow, which always
                                                    // asks the server.
                                                    final XPayments.Result xResult = XPayments.Result.fromResultIntent(result.getData());
                                                    // A configured retry profile replaces the default
                                                    // polling policy of checkOrderStatusAsync; null
                                                    // keeps the default.
                                                    final ConfigWithoutIntegration.Payments.RetryProfile orderStatusQueryRetryProfile =
                                                            paymentsConfig.getPendingOrderStatusQueryRetryProfileOverride();

                                                    // On completion the purchase manager finishes the
                                                    // flow and may build the purchase with
                                                    // createBillingFlowResult. When it returns no value,
                                                    // the future completes with an empty Optional and
                                                    // the listener is not called from this flow.
                                                    if (xResult.getStatus() == XPayments.Status.COMPLETED) {
                                                        futureResult.complete(
                                                                manager.completeBillingFlow(
                                                                        xResult,
                                                                        orderInfo,
                                                                        (finishedOrderInfo, invoiceId) -> createBillingFlowResult(finishedOrderInfo, invoiceId)
                                                                )
                                                                        .map(eitherPurchaseList -> eitherPurchaseList.mapRight(Optional::of))
                                                                        .orElseGet(() -> Either.right(Optional.empty()))
                                                        );
                                                    } else if (xResult.getStatus() == XPayments.Status.CANCELLED) {
                                                        // A cancellation is confirmed by polling the server,
                                                        // so a cancelled screen over a paid order still
                                                        // yields the purchase, while a confirmed
                                                        // cancellation fails with USER_CANCELED.
                                                        if (FORCE_DOUBLE_CHECK_PAYMENT_CANCELLATION) {
                                                            FutureUtils.ifCompleted(
                                                                    checkOrderStatusAsync(orderInfo, isSandbox, orderStatusQueryRetryProfile, threadPool),
                                                                    eitherPurchaseList -> futureResult.complete(eitherPurchaseList.mapRight(Optional::of)),
                                                                    threadPool.getExecutorService()
                                                            );
                                                        }
                                                    } else {
                                                        // Unexpected payment status, explicitly query the backend for the order status
                                                        Logger.debug(
                                                                "Payment activity didn't return a valid result code,checking the order status explicitly (sku=%s order_id=%d)..",
                                                                orderInfo.skuNe,
                                                                orderInfo.orderId
                                                        );
                                                        // Any other status from the screen is resolved by
                                                        // polling the order status the same way, so the
                                                        // server decides between purchase, cancellation and
                                                        // failure.
                                                        FutureUtils.ifCompleted(
                                                                checkOrderStatusAsync(orderInfo, isSandbox, orderStatusQueryRetryProfile, threadPool),
                                                                statusEither -> futureResult.complete(statusEither.mapRight(Optional::of)),
                                                                threadPool.getExecutorService()
                                                        );
                                                    }
                                                } else {
                                                    //  .. on incorrect response code|unspecified
                                                    //  .... assume some internal failure
                                                    FutureUtils.completeAsLeft(
                                                            futureResult, BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Payments activity closed unexpectedly")
                                                    );
                                                }
                                            }
                                        });
                                    } catch (Exception exception) {
                                        // Opening the proxy activity can throw; the exception ends
                                        // the flow with ERROR rather than leaving the future
                                        // incomplete.
                                        Logger.errorD("Failed to start a proxy activity for payment flow: ", exception);
                                        FutureUtils.completeAsLeft(
                                                futureResult, BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Failed to start payment flow", exception)
                                        );
                                    }
                                } else {
                                    // The client left the authenticated state after the order was
                                    // made; the order is not paid and the flow fails with a
                                    // wrong-state result.
                                    final BillingResult wrongState = BillingResult.forWrongState(
                                            "LaunchBillingFlow",
                                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                            connectionState
                                    );
                                    FutureUtils.completeAsLeft(futureResult, wrongState);
                                }
                            }
                    );
                    // Runs once the flow result is known and moves delivery to the main thread.
                    FutureUtils.ifCompleted(
                            futureResult,
                            eitherStatus -> {
                                if (timer != null) {
                                    timer.stop("[LaunchBillingFlow] Total", Logger::verbose);
                                }
                                // When the client is not closed: a failure goes to
                                // onPurchasesUpdated with a null list, a present purchase list
                                // goes with OK, and an empty Optional produces no call.
                                scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(
                                        () -> eitherStatus.voidFold(
                                                error -> getListener().onPurchasesUpdated(error, null),
                                                statusOpt -> statusOpt.ifPresent(
                                                        purchases -> getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases)
                                                )
                                        )
                                ));
                            },
                            threadPool.getExecutorService()
                    );
                }),
                threadPool.getExecutorService()
        );

        // OK only means the flow was scheduled; its outcome arrives through onPurchasesUpdated.
        return BillingResultHelper.OK;
    }

    /**
     * Acknowledgement is not offered by this client; the listener always receives NOT_SUPPORTED on
     * the main thread, whatever the state.
     */
    @Override
    public void acknowledgePurchase(final @NonNull AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        scheduleOnMainThread(() -> listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
    }

    /**
     * Consumes a purchase through the authenticated state's purchase manager after authenticating,
     * and reports the outcome to the listener.
     */
    @Override
    public void consumeAsync(@NonNull final ConsumeParams params, final ConsumeResponseListener listener) {
        // A closed client returns without ever calling the listener.
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        // Debug-only stopwatch for the authentication, consumption and total timings.
        final StartStopWatch timer = getConfig().getCommon().debugEnabled ? new StartStopWatch() : null;
        // Force privonor authentication
        //  .. authentication
        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        authenticateAsync(timer != null
                                ? stopwatch -> stopwatch.stop("[Consume] Authenticated", Logger::verbose)
                                : null
                        ),
                        auth -> {
                            // The state check and the start of the consumption run under the
                            // client lock, so endConnection cannot replace the state between the
                            // two.
                            synchronized (this) {
                                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                    // A token that does not decode fails at once with the parse
                                    // error's BillingResult; a decoded token is logged and handed
                                    // to the purchase manager with the auth token from this
                                    // authentication.
                                    return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                                            .fold(
                                                    error -> FutureUtils.completedAsLeft(error.toBillingResult()),
                                                    decodedPurchaseToken -> {
                                                        Logger.debug(String.format(
                                                                Locale.getDefault(),
                                                                "[Consume] Decoded a purchase token: (%s)",
                                                                decodedPurchaseToken
                                                        ));
                                                        return ((BillingConnectionStatePrivonor.IAuthenticated)connectionState)
                                                                .getPurchaseManager()
                                                                .consume(
                                                                        auth.authenticatorWithToken.authToken,
                                                                        params,
                                                                        decodedPurchaseToken,
                                                                        threadPool,
                                                                        timer != null
                                                                                ? stopwatch -> stopwatch.stop("[Consume] Purchase manager consumption", Logger::verbose)
                                                                                : null
                                                                );
                                                    }
                                            );
                                } else {
                                    // Without an authenticated state nothing is consumed; the
                                    // mismatch is logged unless the client is closed, and returned
                                    // as the result.
                                    final BillingResult wrongState = BillingResult.forWrongState(
                                            "Consume",
                                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                            connectionState
                                    );
                                    connectionState.ifNotClosed(() -> Logger.errorD(wrongState.toString()));
                                    return FutureUtils.completedAsLeft(wrongState);
                                }
                            }
                        },
                        threadPool.getExecutorService()
                ),
                eitherPurchaseToken -> {
                    // Stops the total timer whether consumption succeeded or failed.
                    if (timer != null) {
                        timer.stop("[Consume] Total", Logger::verbose);
                    }
                    // On success the listener receives the purchase token from the params, not a
                    // value from the purchase manager; a failure is passed with a null token.
                    scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(
                            () -> eitherPurchaseToken.voidFold(
                                    error -> listener.onConsumeResponse(error, null),
                                    purchaseToken -> listener.onConsumeResponse(BillingResultHelper.OK, params.getPurchaseToken())
                            )
                    ));
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Checks a purchase against the store. The token must decode and carry an original order ID,
     * and that order must be PAID or DONE. Any other status, or a null status, fails with
     * ITEM_NOT_OWNED. On a closed client it returns without a callback.
     */
    @Override
    public void validateAsync(final @NonNull ValidateParams params, final ValidateResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final StartStopWatch timer = getConfig().getCommon().debugEnabled ? new StartStopWatch() : null;

        // Holds the validated purchase token or a failure; filled by the task below and read by
        // the handler registered after it.
        final CompletableFuture<Either<BillingResult, String>> futureResult = new CompletableFuture<>();
        // Decoding and the checks run on the executor. A token that decodes but carries no
        // original order ID fails with a message that includes the token.
        CompletableFuture.runAsync(
                () -> DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                        .flatMapRight(decodedPurchaseToken -> Either
                                .ofOptional(
                                        decodedPurchaseToken.getOriginalOrderId(),
                                        () -> Error.forMessage(String.format(
                                                Locale.getDefault(),
                                                "Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                                                params.getPurchaseToken()
                                        ))
                                )
                                .mapRight(originalOrderId -> Pair.create(originalOrderId, decodedPurchaseToken))
                        )
                        .voidFold(
                                error -> FutureUtils.completeAsLeft(futureResult, error.toBillingResult()),
                                orderIdAndDecodedToken -> {
                                    // The pair from the decode step gives the order ID to query
                                    // and the decoded token whose SKU appears in the failure
                                    // message.
                                    final Long originalOrderId = orderIdAndDecodedToken.first;
                                    final DecodedPurchaseTokenPrivonor sanitizedDecodedToken = orderIdAndDecodedToken.second;
                                    // Unlike the other calls, validation does not run
                                    // authenticateAsync; it needs a state that is already
                                    // authenticated, otherwise it completes with a wrong-state
                                    // result.
                                    final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                    if (connectionState.isAuthenticated()) {
                                        try {
                                            // A separate stopwatch times just the store query, and
                                            // exists only in debug mode like the outer one.
                                            final StartStopWatch timer_ = timer != null ? new StartStopWatch() : null;
                                            // Queries the original order from the store. A query
                                            // error is logged and replaced by a generic validation
                                            // failure naming the token.
                                            FutureUtils.voidFold(
                                                    ((BillingConnectionStatePrivonor.IAuthenticated)connectionState)
                                                            .getStoreManager()
                                                            .queryOrderAsync(originalOrderId),
                                                    error -> {
                                                        Logger.errorD(error);
                                                        final Error queryOrderError = Error.of(
                                                                "Failed to validate a purchase (purchaseToken=%s)",
                                                                params.getPurchaseToken()
                                                        );
                                                        FutureUtils.completeAsLeft(futureResult, queryOrderError.toBillingResult());
                                                    },
                                                    orderResponse -> {
                                                        if (timer_ != null) {
                                                            timer_.stop("[Validate] XStore order status", Logger::verbose);
                                                        }
                                                        // A missing status is treated like any status other
                                                        // than PAID or DONE and ends in ITEM_NOT_OWNED.
                                                        final Optional<OrderResponse.Status> statusOpt = Optional.ofNullable(orderResponse.getStatus());
                                                        // On success the listener gets back the same token
                                                        // it passed in.
                                                        if (statusOpt.filter(status -> status == OrderResponse.Status.PAID || status == OrderResponse.Status.DONE).isPresent()) {
                                                            FutureUtils.completeAsRight(futureResult, params.getPurchaseToken());
                                                        } else {
                                                            FutureUtils.completeAsLeft(futureResult, BillingResult.create(
                                                                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                                                                    String.format(
                                                                            Locale.getDefault(),
                                                                            "The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
                                                                            sanitizedDecodedToken.getSku(),
                                                                            originalOrderId
                                                                    )
                                                            ));
                                                        }
                                                    },
                                                    threadPool.getExecutorService()
                                            );
                                        } catch (Exception e) {
                                            // Covers exceptions thrown while starting the store
                                            // query, such as one thrown by queryOrderAsync itself.
                                            final Error validateError = Error.of(e, "Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken());
                                            Logger.errorD(validateError);
                                            FutureUtils.completeAsLeft(futureResult, validateError.toBillingResult());
                                        }
                                    } else {
                                        // Not authenticated: the listener gets a wrong-state
                                        // result, provided the client is not closed by the time it
                                        // is delivered.
                                        final BillingResult wrongState = BillingResult.forWrongState(
                                                "Validate",
                                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                connectionState
                                        );
                                        FutureUtils.completeAsLeft(futureResult, wrongState);
                                    }
                                }
                        ),
                threadPool.getExecutorService()
        );
        // Stops the total timer and forwards the result to the listener on the main thread unless
        // the client has closed.
        FutureUtils.ifCompleted(
                futureResult,
                eitherPurchaseToken -> {
                    if (timer != null) {
                        timer.stop("[Validate] Total", Logger::verbose);
                    }
                    scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(
                            () -> eitherPurchaseToken.voidFold(
                                    error -> listener.onValidateResponse(error, null),
                                    purchaseToken -> listener.onValidateResponse(BillingResultHelper.OK, purchaseToken)
                            )
                    ));
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Moves the client to Closed and stops the executor. Any state other than Closed or
     * Disconnected is closed; an authenticated state first shuts down its event manager when it
     * has one.
     */
    @Override
    public void endConnection() {
        final ExecutorService executorService;

        // The lock keeps the state check and the switch to Closed from interleaving with the other
        // locked state changes, such as the switch to Connected in startConnection.
        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
            // Closed and Disconnected clients keep their state, so a second call leaves the state
            // as the first one set it.
            if (!connectionState.isClosed() && !connectionState.isDisconnected()) {
                if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                    ((BillingConnectionStatePrivonor.IAuthenticated)connectionState).getEventManager().ifPresent(eventManager -> {
                        eventManager.shutdown();
                    });
                    Logger.debug("Shutdown the event manager..");
                }
                setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
                Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
            }
            // The executor is taken under the lock, and shutdownNow runs after leaving it on every
            // call, whatever the state was.
            executorService = this.threadPool.getExecutorService();
        }

        // Interrupt pending tasks instead of waiting on them
        executorService.shutdownNow();
    }

    /**
     * Billing config is not offered by this client; the listener always receives NOT_SUPPORTED and
     * a null config on the main thread.
     */
    @Override
    public void getBillingConfigAsync(final @NonNull GetBillingConfigParams params, final BillingConfigResponseListener listener) {
        scheduleOnMainThread(() -> listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Product details come from one shared fetch of all virtual items per authenticated state.
     * Each distinct params signature gets a request that maps that list onto its products, cached
     * with a reference count so identical concurrent queries share one request.
     */
    @Override
    public void queryProductDetailsAsync(final @NonNull QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        // A closed client returns without calling the listener.
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final ConfigWithoutIntegration.Common config = getConfig().getCommon();
        final StartStopWatch timer = config.debugEnabled ? new StartStopWatch() : null;

        // .. Authenticates on Privonor
        FutureUtils.voidFold(
                authenticateAsync(timer != null
                        ? stopwatch -> stopwatch.stop("[QueryProductDetails] Authenticated", Logger::verbose)
                        : null
                ),
                errorAuth ->
                        scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(() -> listener.onProductDetailsResponse(errorAuth, null))),
                // .. Queries a product details query request from cache
                //  .. on failure
                //  .... generates new
                //  .... caches the request
                //  .. on success
                //  .... uses an existing one
                //  .. adds a reference to the request
                auth -> {
                    // The signature is the cache key: queries whose params produce equal
                    // signatures share one request.
                    final QueryProductDetailsParams.Signature paramsSignature = params.getSignature();

                    // Cache lookup, the state upgrade and reference counting all happen under the
                    // client lock.
                    synchronized (this) {
                        final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();

                        // .. obtains or creates a request
                        final Optional<Either<BillingConnectionStatePrivonor.AuthenticatedWithProducts, QueryProductsDetailsRequest>> requestOrStateOpt;
                        // Checked before plain Authenticated, so a state that already owns the
                        // virtual item fetch reuses it instead of starting a new one.
                        if (connectionState instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                            final BillingConnectionStatePrivonor.AuthenticatedWithProducts authenticatedWithProducts
                                    = (BillingConnectionStatePrivonor.AuthenticatedWithProducts)connectionState;
                            final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests =
                                    authenticatedWithProducts.productsRequests;

                            // A cached request means an identical query is still pending: its
                            // count is raised and the new listener waits on the same future.
                            final QueryProductsDetailsRequest request = productsRequests.get(paramsSignature);
                            if (request != null) {
                                // withIncRefCount returns a new request value, so the map entry is
                                // replaced to keep the stored count current.
                                final QueryProductsDetailsRequest updatedRequest = request.withIncRefCount();
                                productsRequests.replace(paramsSignature, updatedRequest);
                                requestOrStateOpt = Optional.of(Either.right(updatedRequest));
                                Logger.debug(String.format(
                                        Locale.getDefault(),
                                        "Found an existing pending request for products details in the cache (signature=%s refCount=%d)",
                                        paramsSignature, updatedRequest.refCount
                                ));
                            } else {
                                // No cached request: the state is passed on so that a new request
                                // can be built on its shared virtual item future.
                                requestOrStateOpt = Optional.of(Either.left(authenticatedWithProducts));
                                Logger.debug(String.format(
                                        Locale.getDefault(),
                                        "No existing pending request for products details could be found in the cache (signature=%s)",
                                        paramsSignature
                                ));
                            }
                        } else if (connectionState instanceof BillingConnectionStatePrivonor.Authenticated) {
                            // First product query since sign-in: the state is upgraded to
                            // AuthenticatedWithProducts, which holds a fetch of every virtual
                            // item.
                            final BillingConnectionStatePrivonor.Authenticated authenticatedState = (BillingConnectionStatePrivonor.Authenticated)connectionState;

                            // The locale is the configured override, else the device default when
                            // fallback to the device locale is enabled, else none.
                            final Optional<LocaleInfo> localeOpt = OptionalUtils.or(
                                    config.getLocaleOverride(),
                                    () -> OptionalUtils.of(config.isFallbackToDeviceLocale(), LocaleInfo::getDefault)
                            );

                            // -- fetches all virtual items
                            final BillingConnectionStatePrivonor.AuthenticatedWithProducts authenticatedWithProducts =
                                    new BillingConnectionStatePrivonor.AuthenticatedWithProducts(
                                            authenticatedState,
                                            FutureUtils.runWithRetry(
                                                    () -> {
                                                        // Pages of 50 items, the most fetchVirtualItemsAsync
                                                        // allows. Before each page the state is read fresh,
                                                        // and the fetch stops once it is no longer
                                                        // authenticated.
                                                        final int pageSize = 50;
                                                        return fetchVirtualItemsAsync(
                                                                pageSize,
                                                                localeOpt.orElse(null),
                                                                (offset, limit) -> checkIfAuthenticatedForPagedFetcher(
                                                                        offset, limit, getBillingConnectionStateInternal(), "QueryProductDetails"
                                                                ),
                                                                authenticatedState.getStoreManager(),
                                                                config.isFetchPersonalizedProductsOnly(),
                                                                config.isUseGeoLocaleOnProductQuery(),
                                                                threadPool,
                                                                timer != null
                                                                        ? stopwatch -> stopwatch.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose)
                                                                        : null
                                                        );
                                                    },
                                                    threadPool.getExecutorService()
                                            )
                                    );
                            // The new state is installed before any request uses it, so later
                            // queries take the cached-state branch above and share this fetch.
                            setBillingConnectionState(authenticatedWithProducts);

                            requestOrStateOpt = Optional.of(Either.left(authenticatedWithProducts));
                            Logger.debug(String.format(
                                    Locale.getDefault(),
                                    "Fetching virtual items from the server (request_signature=%s)",
                                    paramsSignature
                            ));
                        } else {
                            // A state that is not authenticated yields no request; the listener
                            // then gets the generic failure below, and the state mismatch is
                            // logged only when the client is not closed.
                            requestOrStateOpt = Optional.empty();
                            connectionState.ifNotClosed(() -> Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage(
                                    "[QueryProductDetails]", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState)
                            ));
                        }

                        OptionalUtils.voidFold(
                                requestOrStateOpt,
                                authenticatedOrRequest -> {
                                    // A cached request is used as is; otherwise a new one is built
                                    // over the state's virtual item future and put in the cache.
                                    final QueryProductsDetailsRequest request = authenticatedOrRequest.getRightOr(
                                            authenticatedWithProducts -> {
                                                // skipNonExistentProductsOnQuery decides whether
                                                // unknown SKUs are dropped or fail the whole query.
                                                final QueryProductsDetailsRequest request_ = createQueryProductsDetailsRequest(
                                                        params,
                                                        authenticatedWithProducts.fetchedVirtualItemsFuture,
                                                        config.skipNonExistentProductsOnQuery,
                                                        threadPool,
                                                        timer != null
                                                                ? stopwatch -> stopwatch.stop("[QueryProductDetails] Parsed virtual items", Logger::verbose)
                                                                : null
                                                );

                                                // Cached under params.getSignature(), the same key
                                                // as paramsSignature, with the reference count the
                                                // new request starts with.
                                                authenticatedWithProducts.productsRequests.put(params.getSignature(), request_);
                                                Logger.debug(String.format(
                                                        Locale.getDefault(),
                                                        "Created and cached a new unique product details request (signature=%s)",
                                                        paramsSignature
                                                ));

                                                return request_;
                                            }
                                    );

                                    //  .. notifies the listener once the request completes
                                    FutureUtils.ifCompleted(
                                            request.future,
                                            eitherProductDetails -> {
                                                // When the request finishes, this listener's
                                                // reference is released under the lock; the entry is
                                                // removed once withDecRefCount yields no value, so
                                                // the next identical query builds a fresh request.
                                                synchronized (this) {
                                                    // Release the reference to the cached request
                                                    //  .. removes it from the cache when no longer referenced
                                                    if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                                                        // If the state has left AuthenticatedWithProducts
                                                        // meanwhile, there is no cache to update and only
                                                        // the listener is notified.
                                                        final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests =
                                                                ((BillingConnectionStatePrivonor.AuthenticatedWithProducts) getBillingConnectionStateInternal()).productsRequests;
                                                        final QueryProductsDetailsRequest cachedRequest =
                                                                productsRequests.get(paramsSignature);
                                                        // The entry may already be gone, for example after
                                                        // endConnection or another listener's release.
                                                        if (cachedRequest != null) {
                                                            // A remaining count replaces the entry; an empty
                                                            // result removes it.
                                                            OptionalUtils.voidFold(
                                                                    cachedRequest.withDecRefCount(),
                                                                    updatedCachedRequest -> {
                                                                        productsRequests.replace(paramsSignature, updatedCachedRequest);
                                                                        Logger.debug(String.format(
                                                                                Locale.getDefault(),
                                                                                "Removed reference to the products details request (signature=%s refCount=%d)",
                                                                                paramsSignature, updatedCachedRequest.refCount
                                                                        ));
                                                                    },
                                                                    () -> {
                                                                        // With no reference left the entry goes, so a later
                                                                        // query with the same signature maps the already
                                                                        // fetched virtual items again instead of reusing
                                                                        // this result.
                                                                        productsRequests.remove(paramsSignature);
                                                                        Logger.debug(String.format(
                                                                                Locale.getDefault(),
                                                                                "Removed the products details request from the cache (signature=%s)",
                                                                                paramsSignature
                                                                        ));
                                                                    }
                                                            );
                                                        }
                                                    }
                                                }

                                                // Stops the total timer once per listener, when its
                                                // request finishes.
                                                if (timer != null) {
                                                    timer.stop("[QueryProductDetails] Total", Logger::verbose);
                                                }
                                                // A failure goes to the listener with a null list, a
                                                // success with OK; nothing is delivered after the
                                                // client closed.
                                                scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(
                                                        () -> eitherProductDetails.voidFold(
                                                                error -> listener.onProductDetailsResponse(error, null),
                                                                productDetailsList -> listener.onProductDetailsResponse(BillingResultHelper.OK, productDetailsList)
                                                        )
                                                ));
                                            },
                                            threadPool.getExecutorService()
                                    );

                                },
                                () -> scheduleOnMainThread(() ->
                                        getBillingConnectionStateInternal().ifNotClosed(
                                                () -> listener.onProductDetailsResponse(BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Failed to create a product details query request"), null)
                                        )
                                )
                        );
                    }
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Purchase history is not offered; the listener always receives NOT_SUPPORTED and a null list
     * on the main thread.
     */
    @Override
    public void queryPurchaseHistoryAsync(final @NonNull QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener) {
        scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Fetches the user's purchases through the purchase manager; concurrent calls share one
     * pending query held in the authenticated state.
     */
    @Override
    public void queryPurchasesAsync(final @NonNull QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final StartStopWatch timer = getConfig().getCommon().debugEnabled ? new StartStopWatch() : null;

        //  .. authenticates
        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        authenticateAsync(timer != null
                                ? stopwatch -> stopwatch.stop("[QueryPurchases] Authenticated", Logger::verbose)
                                : null
                        ),
                        auth -> {
                            // The lookup of a pending query and the storing of a new one run under
                            // the lock, so two concurrent calls start only one query.
                            synchronized (this) {
                                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                    final BillingConnectionStatePrivonor.IAuthenticated authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated)connectionState;
                                    // -- fetches existing purchases
                                    final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture =
                                            OptionalUtils.fold(
                                                    authenticatedState.getPurchasesQueryFuture(),
                                                    pendingPurchasesQueryFuture -> {
                                                        // An earlier call's query is still running, so this
                                                        // call waits on its future instead of querying
                                                        // again; this call's params are then not used.
                                                        Logger.debug("Found a pending purchases fetch request, waiting on it..");
                                                        return pendingPurchasesQueryFuture;
                                                    },
                                                    () -> {
                                                        Logger.debug("No pending purchases fetch request found, creating a new one..");
                                                        // Started with the auth token from this
                                                        // authentication and this call's params.
                                                        final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture_ =
                                                                authenticatedState.getPurchaseManager().query(
                                                                        auth.authenticatorWithToken.authToken,
                                                                        params,
                                                                        threadPool,
                                                                        timer != null
                                                                                ? stopwatch -> stopwatch.stop("[QueryPurchases] Fetched purchases", Logger::verbose)
                                                                                : null
                                                                );
                                                        // Stored in the state so that calls arriving while
                                                        // it runs find it above.
                                                        setBillingConnectionState(authenticatedState.withPurchasesQueryFutureI(purchasesQueryFuture_));
                                                        FutureUtils.ifCompleted(
                                                                purchasesQueryFuture_,
                                                                result -> {
                                                                    // When the query finishes, the pending future is
                                                                    // cleared from the state under the lock, so the next
                                                                    // call queries again rather than reusing a finished
                                                                    // result.
                                                                    synchronized (this) {
                                                                        if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                                                            final BillingConnectionStatePrivonor.IAuthenticated authenticatedState_ = (BillingConnectionStatePrivonor.IAuthenticated)getBillingConnectionStateInternal();
                                                                            // Pending request has been finished
                                                                            //  .. remove the pending request
                                                                            authenticatedState_.getPurchasesQueryFuture().ifPresent(ignore -> {
                                                                                Logger.debug("Removing an existing pending purchases fetch request");
                                                                                setBillingConnectionState(authenticatedState_.withPurchasesQueryFutureI(null));
                                                                            });
                                                                        }
                                                                    }
                                                                },
                                                                threadPool.getExecutorService()
                                                        );
                                                        return purchasesQueryFuture_;
                                                    }
                                            );
                                    // Either way the listener receives only the purchase list from
                                    // the query result.
                                    return FutureUtils.mapRight(
                                            purchasesQueryFuture,
                                            PrivonorPurchaseManager.QueryResult::getPurchases,
                                            threadPool.getExecutorService()
                                    );
                                } else {
                                    // Without an authenticated state the call fails with a
                                    // wrong-state error, logged unless the client is closed.
                                    final Error wrongStateError = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage(
                                            "[QueryPurchases]", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState)
                                    );
                                    connectionState.ifNotClosed(() -> Logger.errorD(wrongStateError));
                                    return FutureUtils.completedAsLeft(wrongStateError.toBillingResult());
                                }
                            }
                        },
                        threadPool.getExecutorService()
                ),
                eitherPurchases -> {
                    if (timer != null) {
                        timer.stop("[QueryPurchases] Total", Logger::verbose);
                    }
                    // A failure goes to the listener with a null list, a success with OK, and
                    // nothing after the client closed.
                    scheduleOnMainThread(() -> getBillingConnectionStateInternal().ifNotClosed(
                            () -> eitherPurchases.voidFold(
                                    error -> listener.onQueryPurchasesResponse(error, null),
                                    purchases -> listener.onQueryPurchasesResponse(BillingResultHelper.OK, purchases)
                            )
                    ));
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Starts the client. Only a Disconnected client begins connecting; each other state gets an
     * immediate answer on the main thread.
     */
    @Override
    public void startConnection(@NonNull final BillingClientStateListener listener) {
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();

        final StartStopWatch timer = common.debugEnabled ? new StartStopWatch() : null;

        // Empty when a new connection was started, otherwise holds the state that blocked it.
        final Optional<IBillingConnectionStatePrivonor> alreadyInitedOrTypeOpt;
        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
            // The switch to Connecting happens under the lock, so of two concurrent calls only one
            // starts a connection; the other sees Connecting and gets ALREADY_CONNECTING.
            if (connectionState.isDisconnected()) {
                // A new connection request
                //  .. updates the state
                Logger.verbose("Client has started the initialization process");
                setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());
                //  .. finishes the connection asynchronously
                CompletableFuture.runAsync(() -> {
                    // The asynchronous part takes the lock again, so the check that the state is
                    // still Connecting and the switch to Connected cannot interleave with
                    // endConnection.
                    synchronized (this) {
                        // The Either starts with the initialization as a Runnable; the check below
                        // turns it into a left value when the state moved on, and getLeftOr runs
                        // it only when the check passed.
                        Either.<Optional<BillingResult>, Runnable>right(() -> {
                                    //  .. updates the state
                                    setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                                    // .. sets up the logger
                                    Logger.init(common.logLevel);
                                })
                                // Ensure the client hasn't been disposed of while connecting
                                .flatMapRight(unit -> {
                                    // If endConnection closed the client meanwhile, the left value
                                    // is empty and no listener call follows; any other state here
                                    // produces a wrong-state result.
                                    final IBillingConnectionStatePrivonor connectionState_ = getBillingConnectionStateInternal();
                                    return connectionState_.isConnecting() ? Either.right(unit) :
                                            Either.left(OptionalUtils.of(
                                                    // No result is reported if the client has been closed meanwhile
                                                    !connectionState_.isClosed(),
                                                    () -> BillingResult.forWrongState(
                                                            "Connecting",
                                                            BillingConnectionStatePrivonor.Connecting.getStaticName(),
                                                            getBillingConnectionStateInternal()
                                                    )
                                            ));
                                })
                                // Invoke initialization if still in a valid state
                                .getLeftOr(unit -> {
                                    // Sets the state to Connected and initialises the logger with
                                    // the configured level; setup then reports OK.
                                    unit.run();
                                    return Optional.of(BillingResultHelper.OK);
                                })
                                .ifPresent(billingResult -> {
                                    // Logs the time from the call to the end of setup in debug
                                    // mode.
                                    if (timer != null) {
                                        timer.stop("[StartConnection] Total", Logger::verbose);
                                    }
                                    scheduleOnMainThread(() -> {
                                        // A failed setup closes the client before the listener
                                        // hears about it, so the instance cannot be started again.
                                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            endConnection();
                                        }
                                        // The listener is called on the main thread with OK or
                                        // with the wrong-state result.
                                        listener.onBillingSetupFinished(billingResult);
                                        // After a successful setup, authentication starts at once
                                        // unless deferred authentication is enabled, in which case
                                        // the first call that runs authenticateAsync triggers it.
                                        // The returned future is not awaited here.
                                        if (!(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || common.deferredAuthenticationEnabled)) {
                                            authenticateAsync(timer != null
                                                    ? stopwatch -> stopwatch.stop("[StartConnection] Authenticated", Logger::verbose)
                                                    : null
                                            );
                                        }
                                    });
                                });
                    }
                }, threadPool.getExecutorService());
                // A connection was started, so no immediate answer is sent below.
                alreadyInitedOrTypeOpt = Optional.empty();
            } else {
                // Re-initialization attempt
                alreadyInitedOrTypeOpt = Optional.of(connectionState);
            }
        }

        // Runs outside the lock, using the state seen inside it.
        alreadyInitedOrTypeOpt.ifPresent(connectionState -> {
            // An already connected client answers OK again without reconnecting.
            if (connectionState.isConnected()) {
                // Already inited -> no need to re-init
                Logger.warn("Client is already initialized. No need to re-initialize");
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
            } else if (connectionState.isConnecting()) {
                // Already initing -> better wait
                Logger.warn("Client is already being initialized");
                // A connection is already in progress; this listener gets ALREADY_CONNECTING, and
                // only the first listener hears the real setup result.
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
            } else if (connectionState.isClosed()) {
                // Ever closed instance -> cannot be re-used
                Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");
                // A closed client cannot be started again; the listener gets SERVICE_DISCONNECTED.
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
            } else {
                // Unexpected state
                final Error wrongStateError = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage(
                        "Client initialization has been attempted while in a",
                        BillingConnectionStatePrivonor.Disconnected.getInstance().toString(),
                        connectionState)
                );
                // States none of the three checks match are logged as a warning and answered with
                // a wrong-state result.
                Logger.warn(wrongStateError.toString());
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(wrongStateError.toBillingResult()));
            }
        });
    }

    /**
     * Exposes the internal state through the public interface type.
     */
    @Override
    public @NonNull IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }

    /**
     * PRODUCT_DETAILS is the only feature reported as supported; each other known feature has its
     * own unsupported result, and any other string gives UNKNOWN_FEATURE.
     */
    @Override
    public @NonNull BillingResult isFeatureSupported(final @NonNull @BillingClient.FeatureType String feature) {
        switch (feature) {
            case BillingClient.FeatureType.SUBSCRIPTIONS: return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
            case BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE: return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
            case BillingClient.FeatureType.IN_APP_MESSAGING: return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
            case BillingClient.FeatureType.PRODUCT_DETAILS: return BillingResultHelper.OK;
            case BillingClient.FeatureType.BILLING_CONFIG: return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
            case BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION: return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
            case BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY: return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
            default: return BillingResultHelper.UNKNOWN_FEATURE;
        }
    }

    /**
     * Authenticates, or joins a sign-in already in progress, and passes the resulting auth token
     * to the callback on the main thread.
     */
    @Override
    public void getAuthenticationToken(IAuthenticationTokenCallback callback) {
        // A closed client returns without calling the callback.
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final StartStopWatch timer = getConfig().getCommon().debugEnabled ? new StartStopWatch() : null;

        // Force privonor authentication
        //  .. authentication
        FutureUtils.ifCompleted(authenticateAsync(timer != null
                        ? stopwatch -> stopwatch.stop("[GetAuthenticationToken] Authenticated", Logger::verbose)
                        : null
                ),
                eitherAuth -> scheduleOnMainThread(() -> eitherAuth.voidFold(
                        error -> callback.onAuthenticationTokenReceived(error, null),
                        result -> callback.onAuthenticationTokenReceived(
                                BillingResultHelper.OK,
                                result.authenticatorWithToken.authToken
                        )
                )),
                threadPool.getExecutorService()
        );
    }
    // endregion

    // region Internals
    private void setBillingConnectionState(@NonNull IBillingConnectionStatePrivonor connectionState) {
        // Plain volatile write with no check of the previous state; callers that decide on the
        // current state take the client lock first.
        this.connectionState = connectionState;
    }

    private @NonNull IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        // Volatile read of the current state; callers that need a consistent view read it once
        // into a local, as most methods here do.
        return this.connectionState;
    }

    /**
     * Returns the future of a sign-in for the current state. Connected starts a first
     * authentication and builds the Authenticated state with its managers; an authenticated state
     * whose auth future is done renews the token; one whose future is still running shares it; any
     * other state gets a completed wrong-state failure.
     */
    private @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(
            @Nullable final Consumer<StartStopWatch> successCallback
    ) {

        // Started at call time and handed to successCallback when the returned future completes,
        // whatever the outcome.
        final StartStopWatch timer = successCallback != null ? new StartStopWatch() : null;

        // Supplies the authenticator config for the first sign-in and the project ID for the
        // store, inventory and event manager.
        final Config.Integration.Privonor.Authentication authConfig = this.integration.getAuthentication();

        //  .. on never authenticated before
        //  .... runs authentication
        //  .. on already authenticated
        //  .... re-authenticates
        //  .. on already authenticating
        //  .... resubscribes to the future
        final CompletableFuture<Either<BillingResult, AuthPayload>> connectToFuture;
        // The state decision and the state update run under the lock, so two concurrent calls on a
        // Connected client start only one authentication: the second sees the Authenticated state
        // and shares its future.
        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
            // A left value is a future returned as is, with no state change; a right value is an
            // authenticated state whose future still needs the setup step below.
            final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> newConnectionState =
                    OptionalUtils.fold(
                            connectionState instanceof BillingConnectionStatePrivonor.Connected
                                    ? Optional.of((BillingConnectionStatePrivonor.Connected)connectionState)
                                    : Optional.empty(),
                            connectedState -> {
                                Logger.debug("Performing initial authentication.");
                                // The first sign-in, wrapped in runWithRetry and run on the
                                // executor.
                                final CompletableFuture<Either<BillingResult, AuthPayload>> futureAuth =
                                        FutureUtils.runWithRetry(
                                                () -> AuthenticatorFactory.authenticate(authConfig, getContext(), threadPool),
                                                threadPool.getExecutorService()
                                        );

                                final PrivonorEventManager eventManager;
                                final PrivonorPurchaseManager purchaseManager;

                                // With an events config, purchases arrive through an event
                                // manager; without one, they are read from the inventory.
                                final Optional<Config.Integration.Privonor.Events> eventsConfigOpt =
                                        Optional.ofNullable(this.integration.getEvents());
                                if (eventsConfigOpt.isPresent()) {
                                    // .. runs the event manager
                                    // .. sets up the purchases manager
                                    final Config.Integration.Privonor.Events eventsConfig = eventsConfigOpt.get();
                                    Logger.debug(
                                            "Created an event manager:\n" +
                                                    "\tDefaultQueryPeriod=%s\n" +
                                                    "\tQueryPeriodWhenExpecting=%s\n" +
                                                    "\tHandleExternalFreePurchases=%s\n" +
                                                    "\tHasCustomListener=%s",
                                            eventsConfig.getDefaultQueryPeriod() != null ? eventsConfig.getDefaultQueryPeriod().getPeriodMillis() + "ms" : "off",
                                            eventsConfig.getQueryProfileIfExpectingPurchases() != null
                                                    ? String.format(
                                                    Locale.getDefault(),
                                                    "%dms (timeout=%dms max_tick_count=%s)",
                                                    eventsConfig.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                                    eventsConfig.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                                    eventsConfig.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0
                                                            ? eventsConfig.getQueryProfileIfExpectingPurchases().getMaxTickCount() : "n/a"
                                            )
                                                    : "off",
                                            eventsConfig.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                                            eventsConfig.getEventListener() != null
                                    );
                                    // Created here, but it connects to the backend only after a
                                    // sign-in that produced a new token.
                                    eventManager = new PrivonorEventManager(focusMonitor, threadPool);
                                    // A default query period becomes an infinite query profile
                                    // under an internal name; without one, no profile is applied
                                    // at this point.
                                    if (eventsConfig.getDefaultQueryPeriod() != null) {
                                        eventManager.applyQueryProfile(
                                                "__internal_default_query_profile__",
                                                EventQueryProfile.createInfinite(eventsConfig.getDefaultQueryPeriod())
                                        );
                                    }
                                    // Purchases found by the event-driven manager go to
                                    // onPurchasesUpdated one at a time, as a single-item list with
                                    // OK on the main thread; failed ones are only logged.
                                    purchaseManager = new PrivonorPurchaseManagerEvents(
                                            eventsConfig,
                                            eventManager,
                                            eitherPurchase -> eitherPurchase.voidFold(
                                                    Logger::error,
                                                    purchase -> MainThreadScheduler.schedule(() -> getListener().onPurchasesUpdated(
                                                            BillingResultHelper.OK, Collections.singletonList(purchase)
                                                    ))
                                            )
                                    );
                                    // The app's listener answer decides, through OptionalUtils.of
                                    // as elsewhere in this class, whether the event manager gets
                                    // CONSUME back or no result.
                                    if (eventsConfig.getEventListener() != null) {
                                        eventManager.addListener(event -> OptionalUtils.of(
                                                eventsConfig.getEventListener().onEvent(event),
                                                () -> PrivonorEventManager.ListenerResult.CONSUME
                                        ));
                                    }
                                } else {
                                    // Without events, purchases are queried from the inventory
                                    eventManager = null;
                                    // Reads purchases from the inventory in pages of 50, stopping
                                    // as soon as the state is no longer authenticated.
                                    purchaseManager = new PrivonorPurchaseManagerInventory(
                                            50,
                                            (offset, limit, operation) -> checkIfAuthenticatedForPagedFetcher(
                                                    offset, limit, getBillingConnectionStateInternal(), operation
                                            )
                                    );
                                }
                                Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());
                                // The new state wraps the auth future so that a failure also
                                // undoes the sign-in state, and it comes with a new store manager
                                // for the project.
                                return Either.right(new BillingConnectionStatePrivonor.Authenticated(
                                        connectedState,
                                        FutureUtils.mapLeft(
                                                futureAuth,
                                                error -> {
                                                    // The failure itself is kept as the future's value
                                                    // after being logged.
                                                    Logger.errorD("Authentication failed: " + error.toString());
                                                    // Undo sign-in
                                                    scheduleOnMainThread(() -> {
                                                        // The revert runs on the main thread and only while
                                                        // an authenticated state is installed, so a client
                                                        // closed meanwhile stays closed and the next call
                                                        // starts a first sign-in again.
                                                        final IBillingConnectionStatePrivonor currentState = getBillingConnectionStateInternal();
                                                        // Check that the state hasn't changed meanwhile
                                                        if (currentState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                                            setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                                                        }
                                                    });
                                                    return error;
                                                },
                                                threadPool.getExecutorService()
                                        ),
                                        eventManager,
                                        purchaseManager,
                                        new PrivonorStoreManager(
                                                integration.getAuthentication().getProjectId()
                                        )
                                ));
                            },
                            () -> {
                                final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> eitherNewState;
                                // Already signed in, or signing in.
                                if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                    final BillingConnectionStatePrivonor.IAuthenticated authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated)connectionState;
                                    Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");

                                    // The future stored with the state is either a finished
                                    // sign-in or one still running.
                                    final CompletableFuture<Either<BillingResult, AuthPayload>> futureAuth = authenticatedState.getAuthFuture();
                                    //  .. on finished auth
                                    //  .... do re-authentication
                                    //  .. on in-progress
                                    //  .... reuse the pending future
                                    if (futureAuth.isDone()) {
                                        // A finished sign-in is renewed: reauthenticate runs with
                                        // the authenticator of the previous success, and a
                                        // previous failure is passed through unchanged.
                                        final CompletableFuture<Either<BillingResult, AuthPayload>> futureReauth =
                                                FutureUtils.flatMapRight(
                                                        futureAuth,
                                                        auth -> FutureUtils.runWithRetry(
                                                                () -> auth.authenticatorWithToken.reauthenticate(getContext(), threadPool),
                                                                threadPool.getExecutorService()
                                                        ),
                                                        threadPool.getExecutorService()
                                                );
                                        // The renewal future replaces the old one in the state and
                                        // still goes through the setup step below.
                                        eitherNewState = Either.right(authenticatedState.withAuthFutureI(futureReauth));
                                    } else {
                                        // Auth or re-auth in progress
                                        eitherNewState = Either.left(futureAuth);
                                    }
                                } else {
                                    // Disconnected, Connecting, Closed and any other state that is
                                    // neither Connected nor authenticated get a completed
                                    // wrong-state failure and no state change.
                                    eitherNewState = Either.left(FutureUtils.completedAsLeft(
                                            BillingResult.forWrongState(
                                                    "Authentication",
                                                    BillingConnectionStatePrivonor.Connected.getStaticName(),
                                                    connectionState
                                            )
                                    ));
                                }
                                return eitherNewState;
                            }
                    );

            // For a right value the auth future gains the setup step, the updated state is
            // installed, and that state's future is returned.
            connectToFuture = newConnectionState.getLeftOr(authenticated -> {
                // The setup runs on the executor after the sign-in completes; a failure in it
                // turns the whole auth future into a failure.
                final BillingConnectionStatePrivonor.IAuthenticated updatedState = authenticated.withAuthFutureI(
                        FutureUtils.map(
                                authenticated.getAuthFuture(),
                                result -> result.flatMapRight(auth -> {
                                    // The Privonor modules, the store's auth token and the event
                                    // manager are set up only when authentication produced a new
                                    // token. A reused token skips all of these steps.
                                    if (auth instanceof AuthPayload.WithNewToken) {
                                        // Update Privonor state
                                        final Either<BillingResult, AuthPayload> initResult = initPrivonor(
                                                (AuthPayload.WithNewToken) auth,
                                                authConfig.getProjectId(),
                                                getConfig().getAnalytics(),
                                                successCallback != null ? stopwatch -> stopwatch.stop("[Authentication] Initialized Privonor", Logger::verbose) : null
                                        );
                                        // Update stores token
                                        authenticated.getStoreManager().updateAuthToken(auth.authenticatorWithToken.authToken);
                                        // After the modules are set up, the event manager, if any,
                                        // is started with the project ID and the new token; a
                                        // start failure becomes the result, otherwise the auth
                                        // payload is passed on.
                                        return initResult.flatMapRight(auth_ -> {
                                            // runs the event manager (connects to the backend)
                                            return OptionalUtils.fold(
                                                    authenticated.getEventManager(),
                                                    eventManager_ -> eventManager_.start(authConfig.getProjectId(), auth_.authenticatorWithToken.authToken)
                                                            .mapLeft(Error::toBillingResult),
                                                    Either::<BillingResult>rightUnit
                                            ).mapRight(unit -> auth_);
                                        });
                                    } else {
                                        // No side-effect needed
                                        return Either.right(auth);
                                    }
                                }),
                                threadPool.getExecutorService()
                        )
                );
                // Installing the state stores the combined future, so later calls that find it
                // still running share the setup as well as the sign-in.
                setBillingConnectionState(updatedState);
                return updatedState.getAuthFuture();
            });
        }
        //  .. returns a future
        return successCallback != null
                ? FutureUtils.map(
                connectToFuture,
                result -> {
                    // Hands the stopwatch started at call time to the caller's timing callback,
                    // then passes the result on unchanged.
                    successCallback.accept(timer);
                    return result;
                },
                threadPool.getExecutorService()
        )
                : connectToFuture;
    }

    /**
     * Creates a Pay Station order for one unit of the product. The UI, redirect and
     * custom-parameter settings come from the config. Completes with an OrderInfo holding the
     * order ID and its payment token, with ERROR when the store call fails, or with
     * ITEM_UNAVAILABLE when the product ID is empty.
     */
    private static @NonNull CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
            @NonNull final BillingFlowParams billingFlowParams,
            @NonNull final BillingFlowParams.ProductDetailsParams productDetailsParams,
            @NonNull final Context context,
            @NonNull final AuthenticatorWithToken authWithToken,
            @NonNull final ConfigWithoutIntegration.Common commonConfig,
            @NonNull final ConfigWithoutIntegration.Payments paymentsConfig,
            @NonNull final PrivonorStoreManager storeManager,
            @NonNull final ThreadPool threadPool,
            @Nullable final Consumer<StartStopWatch> successCallback
    ) {

        // Started before the order request; the callback receives it only after a successful order
        // response.
        final StartStopWatch timer = successCallback != null ? new StartStopWatch() : null;

        // Returned at once and completed later by the store response handlers below.
        final CompletableFuture<Either<BillingResult, OrderInfo>> orderInfoFuture = new CompletableFuture<>();

        // The product ID of the single product is the SKU the order is created for.
        final ProductDetails productDetails = productDetailsParams.getProductDetails();
        // The whole body runs on the executor, so building the settings never blocks the caller's
        // thread.
        CompletableFuture.runAsync(
                () -> {
                    Logger.debug(
                            "Started creating an order for a product (sku=%s)",
                            productDetails.getProductId()
                    );

                    final String redirectUrl = Optional.ofNullable(paymentsConfig.getRedirectUrl())
                            .orElseGet(() -> "app://xpayment." + context.getPackageName());
                    Logger.debug("Payments redirect URL: " + redirectUrl);

                    // Check the locale override
                    final Optional<LocaleInfo> localeOpt = OptionalUtils.or(
                            commonConfig.getLocaleOverride(),
                            () -> OptionalUtils.of(commonConfig.isFallbackToDeviceLocale(), LocaleInfo::getDefault)
                    );
                    // The currency comes from the locale info only when it has one, and the
                    // language from its Locale; both are null when no locale applies.
                    final String currencyCode = localeOpt
                            .flatMap(locale -> locale.getCurrencyCode().map(NonEmptyString::getString))
                            .orElse(null);
                    final String language = localeOpt
                            .map(locale -> locale.getLocale().getLanguage())
                            .orElse(null);
                    Logger.debug(
                            "PayStation settings:\n" +
                                    "   -> CurrencyCode: %s\n" +
                                    "   -> Language: %s",
                            NonEmptyString.of(currencyCode).map(NonEmptyString::toString).orElse("n/a"),
                            NonEmptyString.of(language).map(NonEmptyString::toString).orElse("n/a")
                    );

                    // Create common pay-station settings
                    final UiProjectSetting defaultUiSettings = UiProjectSettingsDefaultHolder.instance;
                    final MobileSettings defaultMobileSettings = MobileSettingsDefaultHolder.instance;
                    final UiMobileProjectSettingHeader defaultHeaderMobileSettings = UiMobileProjectSettingHeaderDefaultHolder.instance;

                    // Forced theme settings
                    final ConfigWithoutIntegration.Payments.Theme configTheme = paymentsConfig.getTheme();

                    // Custom parameters
                    final Optional<NonEmptyString> customParamUserIdOpt = NonEmptyString.of(paymentsConfig.getCustomUserId());
                    // Each custom value counts only when non-empty; NonEmptyString.of gives an
                    // empty Optional for an empty value.
                    final Optional<NonEmptyString> customParamPayloadOpt = NonEmptyString.of(billingFlowParams.developerPayload);
                    final Optional<NonEmptyString> customParamOaIdOpt = NonEmptyString.of(billingFlowParams.obfuscatedAccountId);
                    final Optional<NonEmptyString> customParamOpIdOpt = NonEmptyString.of(billingFlowParams.obfuscatedProfileId);
                    // The requested payment method ID is passed through as is, and null when
                    // absent.
                    final Optional<Integer> requestedPaymentMethodIdOpt = Optional.ofNullable(billingFlowParams.paymentMethodId);
                    final Optional<NonEmptyString> customParamEtIdOpt = NonEmptyString.of(billingFlowParams.externalTransactionId);
                    // A tracking ID that fails to parse is logged and dropped, leaving the other
                    // custom parameters in place.
                    final Optional<TrackingId> customParamTidOpt = NonEmptyString.of(billingFlowParams.trackingId)
                            .map(trackingIdNes -> {
                                TrackingId trackingId = null;
                                try {
                                    trackingId = TrackingId.parse(trackingIdNes.getString());
                                } catch (Exception e) {
                                    final Error invalidTrackingIdError = Error.of("Invalid tracking ID (id=%s):\n  %s", trackingIdNes, e.getMessage());
                                    Logger.error(invalidTrackingIdError);
                                }
                                return trackingId;
                            })
                            .filter(Objects::nonNull);
                    // Custom parameters are sent only when at least one value is present;
                    // otherwise the order carries none.
                    final boolean needCustomParameters =
                            customParamUserIdOpt.isPresent() ||
                                    customParamPayloadOpt.isPresent() ||
                                    customParamOaIdOpt.isPresent() ||
                                    customParamOpIdOpt.isPresent() ||
                                    customParamEtIdOpt.isPresent() ||
                                    customParamTidOpt.isPresent();
                    final Optional<CustomParameters> customParamsOpt = OptionalUtils.of(
                            needCustomParameters,
                            () -> {
                                final CustomParameters.Builder customParamsBuilder = new CustomParameters.Builder();
                                customParamUserIdOpt.ifPresent(value -> customParamsBuilder.addParam(
                                        CustomParams.CUSTOM_USER_ID, new CustomParameters.Value.String(value.getString())
                                ));
                                customParamPayloadOpt.ifPresent(value -> customParamsBuilder.addParam(
                                        CustomParams.CUSTOM_PAYLOAD, new CustomParameters.Value.String(value.getString())
                                ));
                                customParamOaIdOpt.ifPresent(value -> customParamsBuilder.addParam(
                                        CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID, new CustomParameters.Value.String(value.getString())
                                ));
                                customParamOpIdOpt.ifPresent(value -> customParamsBuilder.addParam(
                                        CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID, new CustomParameters.Value.String(value.getString())
                                ));
                                customParamEtIdOpt.ifPresent(value -> customParamsBuilder.addParam(
                                        CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID, new CustomParameters.Value.String(value.getString())
                                ));
                                customParamTidOpt.ifPresent(value -> customParamsBuilder.addParam(
                                        CustomParams.CUSTOM_TRACKING_ID, new CustomParameters.Value.String(value.getValue())
                                ));
                                return customParamsBuilder.build();
                            }
                    );
                    // -- pre-settings
                    final MobileSettings mobileSettings = new MobileSettings(
                            defaultMobileSettings.getMode(),
                            new UiMobileProjectSettingHeader(
                                    OptionalUtils.fold(
                                            Optional.ofNullable(paymentsConfig.getCloseButton()),
                                            ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                                            // By default, we use the close button for all scenarios except for the Custom Tabs
                                            () -> !Optional.ofNullable(paymentsConfig.getActivity())
                                                    .filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs)
                                                    .isPresent()
                                    ),
                                    defaultHeaderMobileSettings.getCloseButtonIcon()
                            ),
                            defaultMobileSettings.getFooter()
                    );
                    // Size and style come from the configured theme when set and from the default
                    // UiProjectSetting otherwise, like every other UI field. In the mobile header
                    // built above, the close button follows its config; without config it is shown
                    // for every screen kind except Custom Tabs.
                    final UiProjectSetting projectSettings = new UiProjectSetting(
                            // Theme defaults
                            Optional.ofNullable(configTheme.getSize())
                                    .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                                    .orElseGet(defaultUiSettings::getSize),
                            Optional.ofNullable(configTheme.getStyle())
                                    .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                                    .orElse(defaultUiSettings.getTheme()),

                            defaultUiSettings.getVersion(),
                            defaultUiSettings.getDesktop(),
                            mobileSettings,
                            defaultUiSettings.getLicenseUrl(),
                            defaultUiSettings.getMode(),
                            defaultUiSettings.getUserAccount(),
                            defaultUiSettings.getGpQuickPaymentButton()
                    );
                    // Redirect policy
                    final SettingsRedirectPolicy redirectPolicy = new SettingsRedirectPolicy(
                            ConfigWithoutIntegration.Payments.redirectConditionToString(
                                    Optional.ofNullable(paymentsConfig.getRedirectCondition())
                                            .orElse(ConfigWithoutIntegration.Payments.REDIRECT_CONDITION_ANY)
                            ),
                            Optional.ofNullable(paymentsConfig.getRedirectTimeoutSecs()).orElse(3),
                            "any",
                            Optional.ofNullable(paymentsConfig.getRedirectButtonText())
                                    .orElse(null)
                    );

                    // The optional external transaction token goes both into the SDK token
                    // settings and into the order request itself.
                    final Optional<String> externalTranTokenOpt = Optional.ofNullable(billingFlowParams.externalTransactionToken);
                    final Optional<SDKTokenSettings> sdkTokenSettingsOpt = externalTranTokenOpt
                            .map(SDKTokenSettings::new);

                    // Redirect condition defaults to REDIRECT_CONDITION_ANY and redirect
                    // timeout to 3 when not configured. The redirect button text stays null
                    // unless set.
                    final PaymentProjectSettings settings = new PaymentProjectSettings(
                            projectSettings,
                            requestedPaymentMethodIdOpt.orElse(null),
                            redirectUrl,
                            redirectPolicy,
                            billingFlowParams.externalTransactionId,
                            paymentsConfig.isBuyButtonSolutionEnabled()
                                    ? Solution.BuyButton.INSTANCE
                                    : null,
                            sdkTokenSettingsOpt.orElse(null)
                    );

                    //  .. creates an order
                    final PaymentOptions options = new PaymentOptions(
                            currencyCode,
                            language,
                            null,
                            commonConfig.isSandboxEnabled(),
                            settings,
                            customParamsOpt.orElse(null),
                            customParamTidOpt.orElse(null)
                    );

                    // Creates the order for one unit of the product with the options built above.
                    FutureUtils.voidFold(
                            storeManager.createOrderBySkuAsync(
                                    productDetails.getProductId(), options, 1L, externalTranTokenOpt.orElse(null)
                            ),
                            error -> {
                                // When the store's error message contains the code checked here,
                                // the log adds a hint about the item's external transaction ID
                                // setting.
                                final Optional<String> helpMessageOpt = Optional.of(error.message)
                                        .flatMap(message -> OptionalUtils.of(
                                                message.contains("[0401-2000]"),
                                                () -> String.format(
                                                        Locale.getDefault(),
                                                        "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, but you're not specifying the ID via `%s.%s`, see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id for more information",
                                                        BillingFlowParams.class.getSimpleName(),
                                                        BillingFlowParams.ProductDetailsParams.class.getSimpleName()
                                                )
                                        ));
                                Logger.error(String.format(
                                        Locale.getDefault(),
                                        "Failed to create an order on Privonor (sku=%s): %s%s",
                                        productDetails.getProductId(), error,
                                        helpMessageOpt.map(helpMessage -> " (" + helpMessage + ")").orElse("")
                                ));
                                // Order creation failures complete with ERROR and the store error
                                // text.
                                FutureUtils.completeAsLeft(
                                        orderInfoFuture,
                                        BillingResult.create(
                                                BillingClient.BillingResponseCode.ERROR,
                                                String.format(
                                                        Locale.getDefault(),
                                                        "Failed to create order for an item (sku=%s): %s",
                                                        productDetails.getProductId(), error
                                                )
                                        )
                                );
                            },
                            orderResponse -> {
                                Logger.debug(
                                        "Successfully created an order on Privonor (sku=%s order_id=%d)",
                                        productDetails.getProductId(), orderResponse.getOrderId()
                                );
                                // The timing callback fires once the order exists, before the
                                // product ID check below.
                                if (successCallback != null) {
                                    successCallback.accept(timer);
                                }
                                // An empty product ID fails with ITEM_UNAVAILABLE even though the
                                // order has already been created on the server.
                                OptionalUtils.voidFold(
                                        NonEmptyString.of(productDetails.getProductId()),
                                        skuNe -> FutureUtils.completeAsRight(
                                                orderInfoFuture,
                                                new OrderInfo(
                                                        orderResponse.getOrderId(),
                                                        new AccessToken(orderResponse.getToken()),
                                                        skuNe,
                                                        billingFlowParams.developerPayload,
                                                        billingFlowParams.externalTransactionId,
                                                        billingFlowParams.obfuscatedAccountId,
                                                        billingFlowParams.obfuscatedProfileId
                                                )
                                        ),
                                        () -> FutureUtils.completeAsLeft(
                                                orderInfoFuture,
                                                BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product doesn't have a valid SKU specified")
                                        )
                                );
                            },
                            threadPool.getExecutorService()
                    );
                },
                threadPool.getExecutorService()
        );

        // Returned before the order exists; completed on the executor.
        return orderInfoFuture;
    }
    /**
     * Pages through all virtual items and pairs each with a locale: the geo locale from the
     * response when present, otherwise the requested one. Fails with ITEM_UNAVAILABLE only when
     * the fetcher yields no list at all.
     */
    private static @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchVirtualItemsAsync(
            final int pageSize,
            @Nullable final LocaleInfo localeInfo,
            @NonNull BiFunction<Integer, Integer, Boolean> checkIfAuthenticated,
            @NonNull final PrivonorStoreManager storeManager,
            final boolean personalizedOnly,
            final boolean useGeoLocale,
            @NonNull final ThreadPool threadPool,
            @Nullable final Consumer<StartStopWatch> successCallback
    ) {
        // Started at call time; the callback receives it after the last page.
        final StartStopWatch timer = successCallback != null ? new StartStopWatch() : null;

        // The page size is clamped to 0..50: 80 becomes 50, -3 becomes 0 and 20 stays 20.
        final int pageSize_ = Math.max(0, Math.min(pageSize, 50));

        final Optional<LocaleInfo> localeInfoOpt = Optional.ofNullable(localeInfo);
        // Language and country are sent with each page query; both are null without a locale.
        final String language = localeInfoOpt
                .map(locale -> locale.getLocale().getLanguage())
                .orElse(null);
        final String country = localeInfoOpt
                .map(locale -> locale.getLocale().getCountry())
                .orElse(null);
        Logger.debug(
                "Fetching all virtual items (requested_locale=%s request_geo_locale=%s)",
                localeInfoOpt.map(LocaleInfo::toString).orElse("n/a"), useGeoLocale
        );

        // PagedFetcher calls the lambda with an offset and limit per page and gathers the items;
        // an empty Optional from it becomes ITEM_UNAVAILABLE.
        return FutureUtils.map(
                        PagedFetcher.fetch(
                                pageSize_,
                                threadPool.getExecutorService(),
                                (offset, limit) -> {
                                    // checkIfAuthenticated returns true once the state is no
                                    // longer authenticated, and the fetch then finishes without
                                    // another store query.
                                    if (checkIfAuthenticated.apply(offset, limit)) {
                                        return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                                    } else {
                                        return FutureUtils.fold(
                                                storeManager.queryVirtualItemsAsync(
                                                        limit, offset, language, null, country, useGeoLocale, personalizedOnly
                                                ),
                                                error -> {
                                                    // A failed page query is logged and finishes the
                                                    // fetch rather than failing it.
                                                    Logger.errorD(error);
                                                    return PagedFetcher.FetchResult.forFinished();
                                                },
                                                response -> {
                                                    // Each item gets the response's geo locale when
                                                    // present, otherwise the requested Locale, otherwise
                                                    // null.
                                                    final List<FetchedVirtualItem> virtualItemsList = response.getItems()
                                                            .stream()
                                                            .map(virtualItem -> new FetchedVirtualItem(
                                                                    virtualItem,
                                                                    OptionalUtils
                                                                            .or(
                                                                                    Optional.ofNullable(response.getGeoLocale()),
                                                                                    () -> localeInfoOpt.map(LocaleInfo::getLocale)
                                                                            )
                                                                            .orElse(null)
                                                            ))
                                                            .collect(Collectors.toList());
                                                    // hasMore decides whether the fetcher asks for
                                                    // another page.
                                                    return response.getHasMore()
                                                            ? PagedFetcher.FetchResult.forContinue(virtualItemsList)
                                                            : PagedFetcher.FetchResult.forFinished(virtualItemsList);
                                                },
                                                threadPool.getExecutorService()
                                        );
                                    }
                                }
                        ),
                        virtualItemsOpt -> {
                            // The timing callback fires once all pages are in, whatever their
                            // outcome.
                            if (successCallback != null) {
                                successCallback.accept(timer);
                            }
                            return Either.ofOptional(virtualItemsOpt, () -> BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No products available"));
                        },
                        threadPool.getExecutorService()
                );
    }
    /**
     * Builds a request whose future maps the shared virtual-item list onto the requested products,
     * matched by exact SKU. The result keeps the order of the requested list. A missing product is
     * skipped with a warning when skipNonExistentProducts is set; otherwise it fails the whole
     * request with ITEM_UNAVAILABLE. An empty final list also fails with it.
     */
    private static @NonNull QueryProductsDetailsRequest createQueryProductsDetailsRequest(
            @NonNull final QueryProductDetailsParams detailsParams,
            @NonNull final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
            final boolean skipNonExistentProducts,
            @NonNull final ThreadPool threadPool,
            @Nullable final Consumer<StartStopWatch> successCallback
    ) {

        // Started at call time; the callback receives it when the mapping has run.
        final StartStopWatch timer = successCallback != null ? new StartStopWatch() : null;

        // The product list is derived from the shared virtual item future, so many requests reuse
        // one fetch and differ only in this mapping.
        final CompletableFuture<Either<BillingResult, List<ProductDetails>>> productsDetailsFuture = FutureUtils.map(
                fetchedVirtualItemsFuture,
                eitherVirtualItems -> eitherVirtualItems.flatMapRight(virtualItems -> {
                    //  .. obtains SKUs from parameter's queries
                    //  .. forms products
                    Logger.debug(String.format(
                            Locale.getDefault(),
                            "Fetched %d virtual item(s): [\n%s\n]",
                            virtualItems.size(),
                            ListUtils.reduceToString(
                                    virtualItems,
                                    virtualItem -> "    -> sku=" + virtualItem.getVirtualItem().getSku() +
                                            "|type=" + virtualItem.getVirtualItem().getType() +
                                            "|price=" + Optional.ofNullable(virtualItem.getVirtualItem().getPrice())
                                            .flatMap(price -> Optional.ofNullable(price.getAmountDecimal())
                                                    .map(amount -> String.valueOf(amount) + ";" + price.getCurrencyId()))
                                            .orElse("n/a") +
                                            "|locale=" + virtualItem.getLocale().map(Locale::toString).orElse("n/a"),
                                    "\n"
                            )
                    ));

                    // The requested products are reduced into an Either over a parallel stream.
                    // The accumulator adds one product's details to a partial list, the combiner
                    // joins two partial lists in order, and flatMapRight carries any failure
                    // through, so one missing product or one failed conversion decides the result.
                    final Either<BillingResult, List<ProductDetails>> productsDetailsResult = detailsParams.getProductList()
                            .parallelStream()
                            .reduce(
                                    Either.<BillingResult, List<ProductDetails>>right(Collections.emptyList()),
                                    (acc, requestProduct) -> acc.flatMapRight(productDetailsList -> {
                                        // Lookup by exact SKU; with several items of the same SKU,
                                        // findFirst keeps the first in list order.
                                        return virtualItems.parallelStream()
                                                .filter(virtualItem -> TextUtils.equals(virtualItem.getVirtualItem().getSku(), requestProduct.getProductId()))
                                                .findFirst()
                                                .map(virtualItem -> {
                                                    // The conversion from a fetched virtual item can
                                                    // itself fail, and that failure replaces the partial
                                                    // list.
                                                    final Either<BillingResult, ProductDetails> productDetailsResultNew =
                                                            ProductDetails.fromFetchedVirtualItem(virtualItem);
                                                    return productDetailsResultNew.mapRight(productDetails -> {
                                                        // A new list is built for every step, so partial
                                                        // lists shared between parallel branches are never
                                                        // changed.
                                                        final List<ProductDetails> accResults =
                                                                new ArrayList<>(productDetailsList.size() + 1);
                                                        accResults.addAll(productDetailsList);
                                                        accResults.add(productDetails);
                                                        return accResults;
                                                    });
                                                })
                                                .orElseGet(() -> {
                                                    final String nonExistentProductMessage = String.format(
                                                            "Requested product (sku=%s) not available",
                                                            requestProduct.getProductId()
                                                    );
                                                    // Example: requesting a, b and c when b does not
                                                    // exist gives [a, c] when skipping is on, and
                                                    // ITEM_UNAVAILABLE when it is off.
                                                    if (skipNonExistentProducts) {
                                                        Logger.warn(nonExistentProductMessage);
                                                        return Either.right(productDetailsList);
                                                    } else {
                                                        return Either.left(BillingResult.create(
                                                                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                                                                nonExistentProductMessage
                                                        ));
                                                    }
                                                });
                                    }),
                                    (eitherAcc, eitherNext) -> eitherAcc.flatMapRight(accResults ->
                                            eitherNext.mapRight(nextResults -> {
                                                // Joins the left part before the right part, which
                                                // keeps the requested order across parallel
                                                // branches.
                                                final List<ProductDetails> allResults =
                                                        new ArrayList<>(accResults.size() + nextResults.size());
                                                allResults.addAll(accResults);
                                                allResults.addAll(nextResults);
                                                return allResults;
                                            }))
                            )
                            .flatMapRight(productDetailsList -> {
                                // An empty outcome, from an empty request or from skipping every
                                // product, fails with ITEM_UNAVAILABLE listing the requested IDs.
                                return productDetailsList.isEmpty()
                                        ? Either.left(BillingResult.create(
                                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                                        String.format(
                                                Locale.getDefault(),
                                                "No requested products could be fetched [%s]",
                                                ListUtils.reduceToString(
                                                        detailsParams.getProductList(),
                                                        QueryProductDetailsParams.Product::getProductId
                                                )
                                        )
                                ))
                                        : Either.right(productDetailsList);
                            });

                    // The timing callback fires after the mapping, whether it succeeded or failed.
                    if (successCallback != null) {
                        successCallback.accept(timer);
                    }
                    return productsDetailsResult;
                }),

                threadPool.getExecutorService()
        );

        // The request holds only the future here; its reference count is kept by
        // QueryProductsDetailsRequest.
        return new QueryProductsDetailsRequest(productsDetailsFuture);
    }
    /**
     * Sets up the analytics fields and the inventory module with the project ID and the new auth
     * token, then passes the payload on unchanged. authenticateAsync calls it only for a sign-in
     * that produced a new token.
     */
    private static @NonNull Either<BillingResult, AuthPayload> initPrivonor(
            @NonNull final AuthPayload.WithNewToken authPayload,
            @NonNull final ProjectId projectId,
            @NonNull final ConfigWithoutIntegration.Analytics analyticsConfig,
            @Nullable final Consumer<StartStopWatch> successCallback
    ) {

        final StartStopWatch timer = successCallback != null ? new StartStopWatch() : null;

        final AuthToken authToken = authPayload.authenticatorWithToken.authToken;
        // Any exception from this setup becomes a failed result, which authenticateAsync turns
        // into a failed sign-in.
        try {
            // sets up the analytics
            initPrivonorAnalytics(analyticsConfig);
            // sets up the inventory
            XInventory.init(projectId.value, authToken.getToken());
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to initialize Privonor subsystems").toBillingResult());
        }
        Logger.verbose("Initialized Privonor subsystems.");

        // The timing callback fires only on success.
        if (successCallback != null) {
            successCallback.accept(timer);
        }
        return Either.right(authPayload);
    }
    /**
     * Writes the same SDK name, SDK version, game engine and engine version into the analytics of
     * the login, store, inventory and payments modules.
     */
    private static void initPrivonorAnalytics(@NonNull ConfigWithoutIntegration.Analytics config) {
        // A missing engine or engine version is sent as an empty string.
        final String gameEngine = Optional.ofNullable(config.getGameEngine()).orElse("");
        final String gameEngineVersion = Optional.ofNullable(config.getGameEngineVersion()).orElse("");

        com.privonor.android.login.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.login.util.AnalyticsUtils.setSdkVersion("3.0.16");
        com.privonor.android.login.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.login.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        com.privonor.android.store.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.store.util.AnalyticsUtils.setSdkVersion("3.0.16");
        com.privonor.android.store.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        com.privonor.android.inventory.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion("3.0.16");
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        com.privonor.android.payments.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion("3.0.16");
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
    }
    /**
     * Stop-check for the paged fetchers: returns true, meaning stop, when the given state is not
     * authenticated, and logs why.
     */
    private static boolean checkIfAuthenticatedForPagedFetcher(
            int offset,
            int limit,
            @NonNull final IBillingConnectionStatePrivonor connectionState,
            @NonNull final String forOperation
    ) {
        if (!connectionState.isAuthenticated()) {
            Logger.verbose(String.format(
                    "[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                    forOperation,
                    BillingConnectionStatePrivonor.Authenticated.getStaticName()
            ));

            // True ends the fetch at the current page.
            return true;
        }

        return false;
    }
    /**
     * Builds the single purchase of a finished payment from the order info and the invoice ID; any
     * failure, including an exception, becomes a failed result.
     */
    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(OrderInfo orderInfo, long invoiceId) {
        try {
            // The signature is derived from the invoice ID and the order ID; a null signature
            // fails with an error naming the SKU and both IDs.
            final UUID signatureOrNull = Purchase.generateSignature(invoiceId, orderInfo.orderId);
            if (signatureOrNull != null) {
                final Either<BillingResult, Purchase> eitherResult = Purchase.createForPrivonor(
                        orderInfo.skuNe,
                        signatureOrNull,
                        invoiceId,
                        orderInfo.orderId,
                        orderInfo.developerPayload,
                        orderInfo.externalTransactionId,
                        orderInfo.obfuscatedAccountId,
                        orderInfo.obfuscatedProfileId,
                        null,
                        null
                );
                // Returned as a one-element list, the shape onPurchasesUpdated takes.
                return eitherResult.mapRight(Collections::singletonList);
            } else {
                final Error signatureError = Error.of(
                        "Failed to generate a signature for a payment result (sku=%s invoice_id=%d order_id=%d)",
                        orderInfo.skuNe, invoiceId, orderInfo.orderId
                );
                return Either.left(signatureError.toBillingResult());
            }
        } catch (Exception e) {
            final Error createError = Error.of("Failed to create a payment result (sku=%s)", orderInfo.skuNe);
            return Either.left(createError.toBillingResult());
        }
    }
    /**
     * Polls the payment status of an order until it leaves the pending statuses, then turns it
     * into a result: DONE gives the purchase, CANCELED gives USER_CANCELED, anything else a
     * failure. Running out of attempts gives ITEM_UNAVAILABLE through the exhaustion handler. A
     * given retry profile replaces the default constant policy.
     */
    private static CompletableFuture<Either<BillingResult, List<Purchase>>> checkOrderStatusAsync(
            @NonNull OrderInfo orderInfo,
            boolean isSandbox,
            @Nullable ConfigWithoutIntegration.Payments.RetryProfile customRetryProfile,
            @NonNull ThreadPool threadPool
    ) {
        // Polling starts at once; the policy below controls how often and how long it repeats.
        Logger.debug("Requesting order status (order_id=%d sku=%s)..", orderInfo.orderId, orderInfo.skuNe);

        // Use custom or default retry policy
        final AsyncRetryScheduler.RetryPolicy retryPolicy =
                customRetryProfile != null
                        ? AsyncRetryScheduler.RetryPolicy.fromProfile(customRetryProfile)
                        : DefaultOrderStatusRetryPolicyHolder.INSTANCE;

        // Tracks the last pending status seen and how many times in a row it repeated. Example:
        // CREATED, CREATED, PROCESSING store (CREATED,0), (CREATED,1), then (PROCESSING,0), since
        // a different status restarts the count.
        final AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> nonPendingOrderStatusQueryState = new AtomicReference<>();

        // The scheduler keeps calling the lambda while it returns a try-again action, within the
        // policy's limits; running out of them yields ITEM_UNAVAILABLE through withOnExhausted.
        final CompletableFuture<Either<AsyncRetryScheduler.Failure, Server.OrderStatusInfo>> orderStatusFuture =
                AsyncRetryScheduler.run(
                        retryPolicy
                                .withOnExhausted(() -> Error
                                        .of(
                                                "Were unable to get a final order status after multiple attempts (order_id=%d, sku=%s)",
                                                orderInfo.orderId,
                                                orderInfo.skuNe
                                        )
                                        .toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                                ),
                        () -> {
                            Logger.debug("Trying to acquire order status (order_id=%d sku=%s)", orderInfo.orderId, orderInfo.skuNe);

                            // A failed status read ends the polling at once with an error rather
                            // than trying again.
                            return FutureUtils.fold(
                                    Server.getOrderStatusAsync(orderInfo.accessToken, isSandbox, threadPool.getExecutorService()),
                                    error -> Either.left(AsyncRetryScheduler.Action.forTerminate(
                                            Error.of("Failed to fetch order status (order_id=%d sku=%s): '%s'", orderInfo.orderId, orderInfo.skuNe, error)
                                    )),
                                    statusInfo -> {
                                        boolean tryAgain;
                                        // CREATED, AUTHORIZED and PROCESSING are pending and
                                        // normally lead to another attempt; every other status
                                        // ends the polling.
                                        switch (statusInfo.getStatus()) {
                                            case CREATED:
                                            case AUTHORIZED:
                                            case PROCESSING:
                                                Logger.debug(
                                                        "Order is still pending (order_id=%d sku=%s status=%s), will query the status again..",
                                                        orderInfo.orderId,
                                                        orderInfo.skuNe,
                                                        statusInfo.getStatus()
                                                );
                                                tryAgain = true;

                                                final Pair<InvoicesDataResponse.Status, Integer> statusAndOccurrences =
                                                        nonPendingOrderStatusQueryState.get();
                                                if (statusAndOccurrences != null && statusAndOccurrences.first == statusInfo.getStatus()) {
                                                    final int newOccurrences = statusAndOccurrences.second + 1;
                                                    nonPendingOrderStatusQueryState.set(Pair.create(statusInfo.getStatus(), newOccurrences));
                                                    // Only CREATED and AUTHORIZED are capped by
                                                    // NON_PENDING_ORDER_STATUS_REQUERY_MAX_ATTEMPT_COUNT;
                                                    // PROCESSING keeps polling until the retry policy
                                                    // runs out.
                                                    if (statusInfo.getStatus() == InvoicesDataResponse.Status.CREATED ||
                                                            statusInfo.getStatus() == InvoicesDataResponse.Status.AUTHORIZED) {
                                                        // With a cap of 5, the sixth CREATED answer in a row
                                                        // stops polling, and that CREATED status is returned
                                                        // as final.
                                                        if (newOccurrences >= NON_PENDING_ORDER_STATUS_REQUERY_MAX_ATTEMPT_COUNT) {
                                                            // Stop querying, the last status queried is taken as the final one
                                                            tryAgain = false;
                                                        }
                                                    }
                                                } else {
                                                    // Start tracking the new status
                                                    nonPendingOrderStatusQueryState.set(Pair.create(statusInfo.getStatus(), 0));
                                                }

                                                break;
                                            default:
                                                // Any status outside the pending three ends the
                                                // polling with that status.
                                                tryAgain = false;
                                                break;
                                        }

                                        // When polling stops, the status info becomes the final
                                        // value; otherwise the lambda returns a try-again action.
                                        return Either.ofBoolean(
                                                !tryAgain,
                                                AsyncRetryScheduler.Action::forTryAgain,
                                                () -> statusInfo
                                        );
                                    },
                                    threadPool.getExecutorService()
                            );
                        }
                );

        // Turns the final status into the flow result; scheduler failures are converted to
        // BillingResult.
        return FutureUtils.map(
                orderStatusFuture,
                eitherStatusInfo -> eitherStatusInfo
                        .mapLeft(AsyncRetryScheduler.Failure::toBillingResult)
                        .flatMapRight(statusInfo -> {
                            Logger.debug(
                                    "Received an order status: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                                    statusInfo.getStatus(), orderInfo.orderId, statusInfo.getCompletedOrderId().orElse(-1L), orderInfo.skuNe, statusInfo.getInvoiceId()
                            );

                            // Only DONE produces a purchase, built from the order info and the
                            // status's invoice ID.
                            if (statusInfo.getStatus() == InvoicesDataResponse.Status.DONE) {
                                return createBillingFlowResult(orderInfo, statusInfo.getInvoiceId());
                            } else if (statusInfo.getStatus() == InvoicesDataResponse.Status.CANCELED) { // canceled
                                // A confirmed cancellation fails with USER_CANCELED, the same code
                                // the token flow uses.
                                final Error paymentCanceledError = Error.of(
                                        "Payment flow has been canceled (order_id=%d sku=%s)",
                                        orderInfo.orderId, orderInfo.skuNe
                                );
                                return Either.left(paymentCanceledError.toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED));
                            } else {
                                // Every other final status, including a pending status accepted
                                // after the repeat cap, fails with the status in the message.
                                final Error paymentFailedError = Error.of(
                                        "Payment flow has failed (order_id=%d sku=%s status=%s)",
                                        orderInfo.orderId, orderInfo.skuNe, statusInfo.getStatus()
                                );
                                return Either.left(paymentFailedError.toBillingResult());
                            }
                        }),
                threadPool.getExecutorService()
        );
    }
    // endregion

    private static final class DefaultOrderStatusRetryPolicyHolder {
        /**
         * Default polling policy when no retry profile is configured, created on first use through
         * the holder class.
         */
        private static final AsyncRetryScheduler.RetryPolicy INSTANCE = AsyncRetryScheduler.RetryPolicy.forConstant(20, 0.75f);
    }

    private static final class UiProjectSettingsDefaultHolder {
        /**
         * Each holder class creates its default settings object once, on first access, through
         * Java's lazy class initialization.
         */
        public static final UiProjectSetting instance = new UiProjectSetting();
    }

    private static final class UiMobileProjectSettingHeaderDefaultHolder {
        /**
         * Default mobile header whose close button icon createOrderAsync reuses; the visibility is
         * set per order.
         */
        public static final UiMobileProjectSettingHeader instance = new UiMobileProjectSettingHeader(true, "cross");
    }

    private static final class MobileSettingsDefaultHolder {
        /**
         * Default mobile settings whose mode and footer every order reuses.
         */
        public static final MobileSettings instance = new MobileSettings();
    }
}

/*
 * Holds an app's configuration as three immutable groups: Common (sandbox, logging, debug,
 * product-query and locale settings), Payments (checkout redirect, theme, activity, close button,
 * user id and retry override) and Analytics (game engine name and version). Every with* method
 * returns a new object and leaves the receiver unchanged; Common and Payments do this through
 * copyWith, which copies all fields into a mutable ProxyState, lets a lambda change one, and
 * builds a fresh instance from it. Defaults come from nested holder classes that the JVM
 * initialises on the first getDefault call. Activity, Image and RetryProfile are closed
 * hierarchies handled through fold methods that branch on instanceof. The toString methods build
 * labelled lines for logging, indenting nested groups one level further.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The constructor is package-private, so instances come only from code in this package; the three
 * groups are exposed by getters and are never replaced after construction.
 */
public class ConfigWithoutIntegration {

    protected final Common common;
    protected final Payments payments;
    protected final Analytics analytics;

    /**
     * Stores the three references as given, with no null checks; toString calls payments.toString
     * directly, so payments must be non-null for the object to be printed.
     */
    ConfigWithoutIntegration(Common common, Payments payments, Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }

    public Analytics getAnalytics() { return analytics; }

    public Common getCommon() { return common; }

    public Payments getPayments() { return payments; }

    @Override
    public String toString() {
        // Payments gets the separator "\n  -> " and the padding "  ", so its nested Theme lines
        // come out one level deeper, as "\n    -> Size: <default>".
        return "Common:\n"
                + "  -> " + common
                + "\nPayments:\n"
                + "  -> " + payments.toString("\n  -> ", "  ")
                + "\nAnalytics:\n"
                + "  -> " + analytics;
    }

    /**
     * Immutable pair of strings, either of which may be null; the default instance has both null.
     */
    public final static class Analytics {

        private final String gameEngine;
        private final String gameEngineVersion;

        Analytics(String gameEngine, String gameEngineVersion) {
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }

        /**
         * The holder idiom: the JVM initialises this nested class on the first getDefault call, so
         * the shared default is built lazily, exactly once.
         */
        private static final class DefaultHolder {
            public static final Analytics instance = new Analytics(null, null);
        }

        public static Analytics getDefault() { return DefaultHolder.instance; }

        public String getGameEngine() { return gameEngine; }

        public String getGameEngineVersion() { return gameEngineVersion; }

        @Override
        public String toString() {
            // Uses the same "\n  -> " separator as the outer toString, so each field lands on its
            // own indented line.
            return toString("\n  -> ");
        }

        public String toString(String separator) {
            return ListUtils.reduceToString(List.of(
                "GameEngine: " + gameEngine,
                "GameEngineVersion: " + gameEngineVersion
            ), separator);
        }

        /**
         * Returns a copy with the new engine name and the current version; the receiver is
         * unchanged.
         */
        public Analytics withGameEngine(String gameEngine) {
            return new Analytics(gameEngine, gameEngineVersion);
        }

        /**
         * The parameter shadows the field, so the new version is taken and the current engine name
         * is kept.
         */
        public Analytics withGameEngineVersion(String gameEngineVersion) {
            return new Analytics(gameEngine, gameEngineVersion);
        }

    }

    public final static class Common {

        /**
         * debugEnabled, logLevel and the three product and authentication flags are public final
         * and read directly; the remaining fields are private and reached through getters.
         */
        public final boolean debugEnabled;
        private final boolean sandboxEnabled;
        public final LogLevel logLevel;
        public final boolean skipNonExistentProductsOnQuery;
        public final boolean fetchPersonalizedProductsOnly;
        public final boolean deferredAuthenticationEnabled;
        private final LocaleInfo localeOverride;
        private final boolean fallbackToDeviceLocale;
        private final boolean useGeoLocaleOnProductQuery;

        /**
         * Default values, in parameter order: sandbox off, LogLevel.ERROR, skip missing products
         * on, personalized-only on, deferred authentication on, debug off, no locale override, no
         * fallback to the device locale, no geo locale on product queries.
         */
        Common() {
            this(false, LogLevel.ERROR, true, true, true, false, null, false, false);
        }

        /**
         * The parameter order differs from the field order (sandboxEnabled first, debugEnabled
         * sixth), so callers and ProxyState.toCommon must follow this signature and not the field
         * list.
         */
        public Common(boolean sandboxEnabled, LogLevel logLevel, boolean skipNonExistentProductsOnQuery, boolean fetchPersonalizedProductsOnly, boolean deferredAuthenticationEnabled, boolean debugEnabled, LocaleInfo localeOverride, boolean fallbackToDeviceLocale, boolean useGeoLocaleOnProductQuery) {
            this.sandboxEnabled = sandboxEnabled;
            this.logLevel = logLevel;
            this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery;
            this.fetchPersonalizedProductsOnly = fetchPersonalizedProductsOnly;
            this.deferredAuthenticationEnabled = deferredAuthenticationEnabled;
            this.debugEnabled = debugEnabled;
            this.localeOverride = localeOverride;
            this.fallbackToDeviceLocale = fallbackToDeviceLocale;
            this.useGeoLocaleOnProductQuery = useGeoLocaleOnProductQuery;
        }

        private static final class DefaultHolder {
            public static final Common INSTANCE = new Common();
        }

        /**
         * Snapshots every field into a fresh ProxyState, lets fn change it, then builds a new
         * Common; changes made by fn touch only the proxy, so the receiver and the shared default
         * stay as they were.
         */
        private Common copyWith(Consumer<ProxyState> fn) {
            ProxyState proxy = new ProxyState(this);
            fn.accept(proxy);
            return proxy.toCommon();
        }

        public static Common getDefault() { return DefaultHolder.INSTANCE; }

        /**
         * A null override comes back as an empty Optional rather than null.
         */
        public Optional<LocaleInfo> getLocaleOverride() { return Optional.ofNullable(localeOverride); }

        public boolean isFallbackToDeviceLocale() { return fallbackToDeviceLocale; }

        public boolean isFetchPersonalizedProductsOnly() { return fetchPersonalizedProductsOnly; }

        public boolean isSandboxEnabled() { return sandboxEnabled; }

        public boolean isUseGeoLocaleOnProductQuery() { return useGeoLocaleOnProductQuery; }

        @Override
        public String toString() { return toString("\n  -> "); }

        /**
         * An absent locale override prints as "n/a"; the other values are printed directly, so a
         * null logLevel shows as "null".
         */
        public String toString(String separator) {
            return ListUtils.reduceToString(List.of(
                "Sandbox: " + sandboxEnabled,
                "LogLevel: " + logLevel,
                "SkipNonExistentProductsOnQuery: " + skipNonExistentProductsOnQuery,
                "FetchPersonalizedProductsOnly:" + fetchPersonalizedProductsOnly,
                "DeferredAuthentication: " + deferredAuthenticationEnabled,
                "Debug: " + debugEnabled,
                "LocaleOverride: " + Optional.ofNullable(localeOverride).map(LocaleInfo::toString).orElse("n/a"),
                "FallbackToDeviceLocale: " + fallbackToDeviceLocale,
                "UseGeoLocaleOnProductQuery: " + useGeoLocaleOnProductQuery
            ), separator);
        }

        /**
         * Example: Common.getDefault().withDebugEnabled(true) gives a Common with debugEnabled
         * true and the other eight fields equal to the defaults, while getDefault() keeps
         * returning the unchanged instance.
         */
        public Common withDebugEnabled(boolean flag) {
            return copyWith(it -> it.debugEnabled = flag);
        }

        public Common withDeferredAuthenticationEnabled(boolean flag) {
            return copyWith(it -> it.deferredAuthenticationEnabled = flag);
        }

        public Common withFallbackToDeviceLocale(boolean flag) {
            return copyWith(it -> it.fallbackToDeviceLocale = flag);
        }

        public Common withFetchPersonalizedProductsOnly(boolean flag) {
            return copyWith(it -> it.fetchPersonalizedProductsOnly = flag);
        }

        /**
         * Passing null clears the override, after which getLocaleOverride returns an empty
         * Optional and toString prints "n/a".
         */
        public Common withLocaleOverride(LocaleInfo localeInfo) {
            return copyWith(it -> it.localeOverride = localeInfo);
        }

        /**
         * Each with* method below changes exactly one field through copyWith and copies the rest
         * unchanged.
         */
        public Common withLogLevel(LogLevel logLevel) {
            return copyWith(it -> it.logLevel = logLevel);
        }

        /// Toggles Sandbox mode.
        public Common withSandboxEnabled(boolean flag) {
            return copyWith(it -> it.sandboxEnabled = flag);
        }

        public Common withSkipNonExistentProductsOnQuery(boolean flag) {
            return copyWith(it -> it.skipNonExistentProductsOnQuery = flag);
        }

        public Common withUseGeoLocaleOnProductQuery(boolean flag) {
            return copyWith(it -> it.useGeoLocaleOnProductQuery = flag);
        }

        /**
         * Mutable mirror of all nine Common fields. Its constructor and toCommon must list every
         * field of Common; a field left out here would not survive a with* call.
         */
        private static class ProxyState {

            public boolean debugEnabled;
            public boolean sandboxEnabled;
            public LogLevel logLevel;
            public boolean skipNonExistentProductsOnQuery;
            public boolean fetchPersonalizedProductsOnly;
            public boolean deferredAuthenticationEnabled;
            public LocaleInfo localeOverride;
            public boolean fallbackToDeviceLocale;
            public boolean useGeoLocaleOnProductQuery;

            /**
             * Copies field values by reference, so a LocaleInfo object is shared between the old
             * and the new Common.
             */
            public ProxyState(Common common) {
                sandboxEnabled = common.sandboxEnabled;
                logLevel = common.logLevel;
                skipNonExistentProductsOnQuery = common.skipNonExistentProductsOnQuery;
                fetchPersonalizedProductsOnly = common.fetchPersonalizedProductsOnly;
                deferredAuthenticationEnabled = common.deferredAuthenticationEnabled;
                debugEnabled = common.debugEnabled;
                localeOverride = common.localeOverride;
                fallbackToDeviceLocale = common.fallbackToDeviceLocale;
                useGeoLocaleOnProductQuery = common.useGeoLocaleOnProductQuery;
            }

            /**
             * Arguments follow the Common constructor's parameter order (sandbox first, debug
             * sixth), not this class's field order.
             */
            public Common toCommon() {
                return new Common(sandboxEnabled, logLevel, skipNonExistentProductsOnQuery, fetchPersonalizedProductsOnly, deferredAuthenticationEnabled, debugEnabled, localeOverride, fallbackToDeviceLocale, useGeoLocaleOnProductQuery);
            }

        }

    }

    public static final class Payments {

        /**
         * Source-retention marker annotations, dropped at compile time; they document which int
         * constants a parameter expects, and nothing in this class checks the values.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface RedirectCondition {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface ActivityOrientationLock {}

        /**
         * Values accepted by withActivityOrientationLock and tested by isActivityOrientationLock.
         */
        public static final int ACTIVITY_ORIENTATION_LOCK_PORTRAIT = 0;
        public static final int ACTIVITY_ORIENTATION_LOCK_LANDSCAPE = 1;

        /**
         * Values accepted by withRedirectCondition; redirectConditionToString maps each one to its
         * text form.
         */
        public static final int REDIRECT_CONDITION_DISABLED = 0;
        public static final int REDIRECT_CONDITION_SUCCESS = 1;
        public static final int REDIRECT_CONDITION_SUCCESS_OR_CANCELED = 2;
        public static final int REDIRECT_CONDITION_ANY = 3;

        private final Uri redirectUrl;
        /**
         * Boxed Integer fields use null to mean the option was not set.
         */
        private final Integer redirectTimeoutSecs;
        private final String redirectButtonText;
        private final Integer redirectCondition;
        private final Theme theme;
        private final CloseButton closeButton;
        private final Activity activity;
        private final Integer activityOrientationLock;
        private final String customUserId;
        private final boolean buyButtonSolutionEnabled;
        private final RetryProfile pendingOrderStatusQueryRetryProfileOverride;
        private final boolean invokePurchasesUpdatedIfOrderIdMissing;

        /**
         * Every field is null or false except theme, which starts as Theme.getDefault(); toString
         * depends on theme being non-null.
         */
        Payments() {
            this(null, null, null, null, Theme.getDefault(), null, null, null, null, false, null, false);
        }

        public Payments(Uri redirectUrl, Integer redirectTimeoutSecs, String redirectButtonText, Integer redirectCondition, Theme theme, CloseButton closeButton, Activity activity, Integer activityOrientationLock, String customUserId, boolean buyButtonSolutionEnabled, RetryProfile pendingOrderStatusQueryRetryProfileOverride, boolean invokePurchasesUpdatedIfOrderIdMissing) {
            this.redirectUrl = redirectUrl;
            this.redirectTimeoutSecs = redirectTimeoutSecs;
            this.redirectButtonText = redirectButtonText;
            this.redirectCondition = redirectCondition;
            this.theme = theme;
            this.closeButton = closeButton;
            this.activity = activity;
            this.activityOrientationLock = activityOrientationLock;
            this.customUserId = customUserId;
            this.buyButtonSolutionEnabled = buyButtonSolutionEnabled;
            this.pendingOrderStatusQueryRetryProfileOverride = pendingOrderStatusQueryRetryProfileOverride;
            this.invokePurchasesUpdatedIfOrderIdMissing = invokePurchasesUpdatedIfOrderIdMissing;
        }

        /**
         * Lazily initialised on the first getDefault call, like the other holders in this file.
         */
        private static final class DefaultHolder {
            static final Payments INSTANCE = new Payments();
        }

        private Payments copyWith(Consumer<ProxyState> fn) {
            ProxyState proxy = new ProxyState(this);
            fn.accept(proxy);
            return proxy.toPayments();
        }

        public static Payments getDefault() { return DefaultHolder.INSTANCE; }

        /**
         * Maps a condition constant to its lowercase name, and any other value to an empty string;
         * for example 2 gives "successful_or_canceled" and 7 gives "".
         */
        static String redirectConditionToString(int redirectCondition) {
            switch (redirectCondition) {
                case Payments.REDIRECT_CONDITION_DISABLED: return "none";
                case Payments.REDIRECT_CONDITION_SUCCESS: return "successful";
                case Payments.REDIRECT_CONDITION_SUCCESS_OR_CANCELED: return "successful_or_canceled";
                case Payments.REDIRECT_CONDITION_ANY: return "any";
                default: return "";
            }
        }

        public Activity getActivity() { return activity; }

        public Integer getActivityOrientationLock() { return activityOrientationLock; }

        public CloseButton getCloseButton() { return closeButton; }

        public String getCustomUserId() { return customUserId; }

        public RetryProfile getPendingOrderStatusQueryRetryProfileOverride() { return pendingOrderStatusQueryRetryProfileOverride; }

        public String getRedirectButtonText() { return redirectButtonText; }

        public Integer getRedirectCondition() { return redirectCondition; }

        public Integer getRedirectTimeoutSecs() { return redirectTimeoutSecs; }

        /**
         * Package-private access to the stored Uri; the public getRedirectUrl converts it to a
         * String and returns null when none is set.
         */
        Uri getRedirectUri() { return redirectUrl; }

        public String getRedirectUrl() { return redirectUrl != null ? redirectUrl.toString() : null; }

        public Theme getTheme() { return theme; }

        /**
         * Checks for null before unboxing, so an unset lock never matches: with the lock at 0,
         * asking about ACTIVITY_ORIENTATION_LOCK_PORTRAIT gives true; with null it gives false for
         * every type.
         */
        public boolean isActivityOrientationLock(int type) { return activityOrientationLock != null && activityOrientationLock == type; }

        public boolean isBuyButtonSolutionEnabled() { return buyButtonSolutionEnabled; }

        public boolean isInvokePurchasesUpdatedIfOrderIdMissing() { return invokePurchasesUpdatedIfOrderIdMissing; }

        @Override
        public String toString() {
            // Joins the fields with ", " and no padding; the nested Theme part still adds its own
            // newline and "  -> " prefixes.
            return toString(", ", "");
        }

        /**
         * Builds one labelled entry per field, replacing each null with a placeholder; theme is
         * dereferenced without a check and must be non-null. leftPad is added only before the
         * nested Theme lines, so their indentation follows the caller's nesting.
         */
        public String toString(String separator, String leftPad) {
            return ListUtils.reduceToString(List.of(
                "RedirectUrl: " + OptionalUtils.fold(Optional.ofNullable(redirectUrl), Uri::toString, () -> "app://xpayment.<application_id>"),
                "RedirectTimeout: " + redirectTimeoutSecs + " sec(s)",
                "RedirectButtonText: '" + redirectButtonText + "'",
                "RedirectCondition: " + Optional.ofNullable(redirectCondition).map(Payments::redirectConditionToString).orElse("<default>"),
                "Theme:\n" + leftPad + "  -> " + theme.toString("\n" + leftPad + "  -> "),
                "CloseButton: " + Optional.ofNullable(closeButton).map(it -> it.getClass().getSimpleName()).orElse("<auto>"),
                "Activity: " + Optional.ofNullable(activity).map(it -> it.getClass().getSimpleName()).orElse("<auto>"),
                "ActivityOrientationLock: " + Optional.ofNullable(activityOrientationLock).flatMap((Function<Integer, Optional<String>>) type -> {
                    switch (type) {
                        case ACTIVITY_ORIENTATION_LOCK_LANDSCAPE: return Optional.of("Landscape");
                        case ACTIVITY_ORIENTATION_LOCK_PORTRAIT: return Optional.of("Portrait");
                        default: return Optional.empty();
                    }
                }).orElse("<none>"),
                "CustomUserId: " + Optional.ofNullable(customUserId).orElse("<none>"),
                "UseBuyButtonSolution: " + buyButtonSolutionEnabled,
                "PendingOrderStatusQueryRetryProfileOverride: " + Optional.ofNullable(pendingOrderStatusQueryRetryProfileOverride).map(RetryProfile::toString).orElse("<none>"),
                "InvokePurchasesUpdatedIfOrderIdMissing: " + invokePurchasesUpdatedIfOrderIdMissing
            ), separator);
        }

        /**
         * Each with* method below replaces one field through copyWith and copies the other eleven
         * unchanged; null is accepted wherever the field is nullable.
         */
        public Payments withActivity(Activity activity) {
            return copyWith(it -> it.activity = activity);
        }

        public Payments withActivityOrientationLock(@ActivityOrientationLock Integer type) {
            return copyWith(it -> it.activityOrientationLock = type);
        }

        public Payments withBuyButtonSolutionEnabled(boolean flag) {
            return copyWith(it -> it.buyButtonSolutionEnabled = flag);
        }

        public Payments withCloseButton(CloseButton closeButton) {
            return copyWith(it -> it.closeButton = closeButton);
        }

        public Payments withCustomUserId(String customUserId) {
            return copyWith(it -> it.customUserId = customUserId);
        }

        public Payments withInvokePurchasesUpdatedForMissingOrderId(boolean flag) {
            return copyWith(it -> it.invokePurchasesUpdatedIfOrderIdMissing = flag);
        }

        public Payments withPendingOrderStatusQueryRetryProfileOverride(RetryProfile retryProfile) {
            return copyWith(it -> it.pendingOrderStatusQueryRetryProfileOverride = retryProfile);
        }

        public Payments withRedirectButtonText(String text) {
            return copyWith(it -> it.redirectButtonText = text);
        }

        /**
         * The annotation is informational only, so any Integer, including null, is stored as
         * given.
         */
        public Payments withRedirectCondition(@RedirectCondition Integer condition) {
            return copyWith(it -> it.redirectCondition = condition);
        }

        public Payments withRedirectTimeoutSecs(Integer secs) {
            return copyWith(it -> it.redirectTimeoutSecs = secs);
        }

        public Payments withRedirectUrl(Uri url) {
            return copyWith(it -> it.redirectUrl = url);
        }

        /**
         * Converts a java.net.URL through its string form. A null URL, or an exception while
         * parsing, leaves redirectUri null, so the result clears the redirect URL rather than
         * keeping the previous one; the failure is logged with the URL text.
         */
        public Payments withRedirectUrl(URL url) {
            Uri redirectUri = null;
            if (url != null) {
                try {
                    redirectUri = Uri.parse(url.toString());
                } catch (Exception err) {
                    Logger.error(err, "Tried to assign an invalid URL as redirect URL: %s", url.toString());
                }
            }
            return withRedirectUrl(redirectUri);
        }

        /**
         * Derives the new theme from the current one. Example: withTheme(t ->
         * t.withSize(Theme.SIZE_LARGE)) keeps the current style and sets the size to 2.
         */
        public Payments withTheme(Function<Theme, Theme> fn) {
            return withTheme(fn.apply(theme));
        }

        public Payments withTheme(Theme theme) {
            return copyWith(it -> it.theme = theme);
        }

        /**
         * Mutable mirror of all twelve Payments fields, used only by copyWith; it must stay in
         * step with the Payments constructor whenever a field is added.
         */
        private static final class ProxyState {
            public Uri redirectUrl;
            public Integer redirectTimeoutSecs;
            public String redirectButtonText;
            public Integer redirectCondition;
            public Theme theme;
            public CloseButton closeButton;
            public Activity activity;
            public Integer activityOrientationLock;
            public String customUserId;
            public boolean buyButtonSolutionEnabled;
            public RetryProfile pendingOrderStatusQueryRetryProfileOverride;
            public boolean invokePurchasesUpdatedIfOrderIdMissing;

            @SuppressWarnings("WeakerAccess")
            public ProxyState(Payments payments) {
                this.redirectUrl = payments.redirectUrl;
                this.redirectTimeoutSecs = payments.redirectTimeoutSecs;
                this.redirectButtonText = payments.redirectButtonText;
                this.redirectCondition = payments.redirectCondition;
                this.theme = payments.theme;
                this.closeButton = payments.closeButton;
                this.activity = payments.activity;
                this.activityOrientationLock = payments.activityOrientationLock;
                this.customUserId = payments.customUserId;
                this.buyButtonSolutionEnabled = payments.buyButtonSolutionEnabled;
                this.pendingOrderStatusQueryRetryProfileOverride = payments.pendingOrderStatusQueryRetryProfileOverride;
                this.invokePurchasesUpdatedIfOrderIdMissing = payments.invokePurchasesUpdatedIfOrderIdMissing;
            }

            /**
             * Arguments follow the Payments constructor's parameter order exactly.
             */
            public Payments toPayments() {
                return new Payments(redirectUrl, redirectTimeoutSecs, redirectButtonText, redirectCondition, theme, closeButton, activity, activityOrientationLock, customUserId, buyButtonSolutionEnabled, pendingOrderStatusQueryRetryProfileOverride, invokePurchasesUpdatedIfOrderIdMissing);
            }
        }

        /// The activity type used to perform a checkout.
        public abstract static class Activity {

            /**
             * System, WebView and CustomTabs are shared singletons, created lazily by their
             * holders.
             */
            public static CustomTabs forCustomTabs() { return CustomTabs.InstanceHolder.INSTANCE; }

            public static System forSystem() { return System.InstanceHolder.INSTANCE; }

            public static TrustedWebActivity forTrustedWebActivity() {
                // A trusted web activity carries an optional image, so each call creates a new
                // instance; this one has a null image, and toString then adds no image suffix.
                return new TrustedWebActivity(null);
            }

            public static TrustedWebActivity forTrustedWebActivityWithImage(TrustedWebActivity.Image image) {
                return new TrustedWebActivity(image);
            }

            public static WebView forWebView() { return WebView.InstanceHolder.INSTANCE; }

            /**
             * Tests System, WebView and CustomTabs in that order and runs only the matching
             * supplier; every other Activity falls through to the fourth function, cast to
             * TrustedWebActivity.
             */
            public <T> T fold(Supplier<T> ifSystem, Supplier<T> ifWebView, Supplier<T> ifCustomTabs, Function<TrustedWebActivity, T> ifTrustedWebActivity) {
                if (isSystem()) {
                    return ifSystem.get();
                } else if (isWebView()) {
                    return ifWebView.get();
                } else if (isCustomTabs()) {
                    return ifCustomTabs.get();
                }
                return ifTrustedWebActivity.apply((TrustedWebActivity) this);
            }

            public boolean isCustomTabs() {
                return this instanceof CustomTabs;
            }

            public boolean isSystem() { return this instanceof System; }

            public boolean isTrustedWebActivity() { return this instanceof TrustedWebActivity; }

            public boolean isWebView() { return this instanceof WebView; }

            /**
             * Returns fn's result for a trusted web activity and null for the other three kinds;
             * for example, mapping to getImage yields null for forWebView().
             */
            public <T> T mapIfTrustedWebActivity(Function<TrustedWebActivity, T> fn) {
                return fold(
                    () -> null,
                    () -> null,
                    () -> null,
                    fn
                );
            }

            @Override
            public String toString() {
                // Gives the simple class name, adding the image's class name for a trusted web
                // activity that has an image; for example
                // forTrustedWebActivityWithImage(Image.forDefault()) prints
                // "TrustedWebActivity(Default)".
                return fold(
                    () -> forSystem().getClass().getSimpleName(),
                    () -> forWebView().getClass().getSimpleName(),
                    () -> forCustomTabs().getClass().getSimpleName(),
                    it -> it.getClass().getSimpleName() + Optional.ofNullable(it.getImage()).map(img -> "(" + img.getClass().getSimpleName() + ")").orElse("")
                );
            }

            /**
             * Holds no data; its only instance comes from its holder through forWebView.
             */
            public final static class WebView extends Activity {
                private static final class InstanceHolder {
                    public static final WebView INSTANCE = new WebView();
                }
            }

            /**
             * The only Activity that carries data: an optional image, fixed at construction.
             */
            public final static class TrustedWebActivity extends Activity {

                private final Image image;

                /**
                 * Package-private, so instances come from the Activity factory methods.
                 */
                TrustedWebActivity(Image image) { this.image = image; }

                public Image getImage() { return image; }

                /// The image used by the trusted web activity.
                public abstract static class Image {

                    /// Use default image.
                    public static Default forDefault() { return Default.InstanceHolder.INSTANCE; }

                    /// Use an image with the provided drawable ID.
                    public static DrawableId forDrawableId(int drawableId) {
                        return new DrawableId(drawableId);
                    }

                    /// Use an image from a file located at the given filepath.
                    public static Filepath forFilepath(String path) { return new Filepath(path); }

                    /**
                     * Tests DrawableId, then Filepath, then Default; any other subclass logs an
                     * error and returns null, so callers must cope with a null result.
                     */
                    public <T> T fold(Function<DrawableId, T> fnOnDrawableId, Function<Filepath, T> fnOnFilepath, Supplier<T> fnOnDefault) {
                        if (this instanceof DrawableId) {
                            return fnOnDrawableId.apply((DrawableId) this);
                        } else if (this instanceof Filepath) {
                            return fnOnFilepath.apply((Filepath) this);
                        } else if (this instanceof Default) {
                            return fnOnDefault.get();
                        } else {
                            Logger.error(Error.of("Unsupported activity type '%s'", getClass().getSimpleName()));
                            return null;
                        }
                    }

                    public final static class Default extends Image {
                        /**
                         * The private constructor leaves INSTANCE as the only Default object.
                         */
                        private Default() {}
                        static final class InstanceHolder {
                            final static Default INSTANCE = new Default();
                        }
                    }

                    public final static class DrawableId extends Image {

                        private final int id;

                        /**
                         * The id is stored as given, with no check that it names a drawable.
                         */
                        DrawableId(int id) { this.id = id; }

                        public int getId() { return id; }
                    }

                    public final static class Filepath extends Image {

                        private final String path;

                        /**
                         * The path is stored as given; nothing here checks that the file exists.
                         */
                        Filepath(String path) { this.path = path; }

                        public String getPath() { return path; }
                    }
                }
            }

            public final static class System extends Activity {
                private static final class InstanceHolder {
                    public static final System INSTANCE = new System();
                }
            }

            public final static class CustomTabs extends Activity {
                private static final class InstanceHolder {
                    public static final CustomTabs INSTANCE = new CustomTabs();
                }
            }
        }

        /// Whether the close button should be visible.
        public abstract static class CloseButton {

            /**
             * Both return shared singletons; callers should use isVisible rather than compare
             * classes.
             */
            public static CloseButton hide() { return Hide.INSTANCE; }

            public static CloseButton show() { return Show.INSTANCE; }

            public abstract boolean isVisible();

            public final static class Hide extends CloseButton {

                final static Hide INSTANCE = new Hide();

                /**
                 * Private constructors keep INSTANCE as the single Hide and the single Show.
                 */
                private Hide() {
                    super();
                }

                @Override
                public boolean isVisible() { return false; }
            }

            public final static class Show extends CloseButton {

                final static Show INSTANCE = new Show();

                private Show() {
                    super();
                }

                @Override
                public boolean isVisible() { return true; }
            }
        }

        /**
         * Two concrete profiles, each dispatched through fold.
         */
        public static abstract class RetryProfile {

            <T> T fold(Function<Uniform, T> onUniform, Function<ExponentialBackout, T> onExponentialBackout) throws IllegalStateException {
                // Applies the function matching the subclass; any other subclass raises
                // IllegalStateException.
                if (this instanceof Uniform) {
                    return onUniform.apply((Uniform) this);
                } else if (this instanceof ExponentialBackout) {
                    return onExponentialBackout.apply((ExponentialBackout) this);
                } else {
                    throw new IllegalStateException("Unexpected retry profile");
                }
            }

            /// Retry profile based on an _exponential backout_ algorithm, with an optional maximum
            /// interval and an optional random extra delay.
            public final static class ExponentialBackout extends RetryProfile {

                /**
                 * Wrapped in PositiveInteger and unwrapped through getValue. baseIntervalMillis
                 * and maxNumAttempts are read without null checks and must be supplied; the other
                 * two may be null.
                 */
                private final PositiveInteger baseIntervalMillis;
                private final PositiveInteger maxIntervalMillis;
                private final PositiveInteger maxNumAttempts;
                private final PositiveInteger maxRandomExtraDelayMillis;

                public ExponentialBackout(PositiveInteger maxNumAttempts, PositiveInteger baseIntervalMillis) {
                    this(maxNumAttempts, baseIntervalMillis, null, null);
                }

                public ExponentialBackout(PositiveInteger maxNumAttempts, PositiveInteger baseIntervalMillis, PositiveInteger maxIntervalMillis) {
                    this(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, null);
                }

                public ExponentialBackout(PositiveInteger maxNumAttempts, PositiveInteger baseIntervalMillis, PositiveInteger maxIntervalMillis, PositiveInteger maxRandomExtraDelayMillis) {
                    this.maxNumAttempts = maxNumAttempts;
                    this.baseIntervalMillis = baseIntervalMillis;
                    this.maxIntervalMillis = maxIntervalMillis;
                    this.maxRandomExtraDelayMillis = maxRandomExtraDelayMillis;
                }

                public int getBaseIntervalMillis() { return baseIntervalMillis.getValue(); }

                /**
                 * Returns null when no maximum interval was given, hence the boxed Integer return
                 * type.
                 */
                public Integer getMaxIntervalMillis() { return maxIntervalMillis != null ? maxIntervalMillis.getValue() : null; }

                public int getMaxNumAttempts() { return maxNumAttempts.getValue(); }

                public Integer getMaxRandomExtraDelayMillis() { return maxRandomExtraDelayMillis != null ? maxRandomExtraDelayMillis.getValue() : null; }

                @SuppressWarnings("DefaultLocale")
                @Override
                public String toString() {
                    return String.format(
                        Locale.getDefault(),
                        "%s(maxNumAttempts=%d baseIntervalMillis=%d maxIntervalMillis=%s maxRandomExtraDelayMillis=%s)",
                        getClass().getSimpleName(),
                        maxNumAttempts.getValue(),
                        baseIntervalMillis.getValue(),
                        maxIntervalMillis != null ? maxIntervalMillis.getValue() : "<none>",
                        maxRandomExtraDelayMillis != null ? maxRandomExtraDelayMillis.getValue() : "<none>"
                    );
                }
            }

            /// Retry profile based on a _uniform_ algorithm. Each attempt is scheduled after a same
            /// fixed delay.
            public final static class Uniform extends RetryProfile {

                private final PositiveInteger maxNumAttempts;
                private final PositiveInteger intervalMillis;

                /**
                 * Both values are required; the getters and toString unwrap them without null
                 * checks.
                 */
                public Uniform(PositiveInteger maxNumAttempts, PositiveInteger intervalMillis) {
                    this.maxNumAttempts = maxNumAttempts;
                    this.intervalMillis = intervalMillis;
                }

                public int getIntervalMillis() { return intervalMillis.getValue(); }

                public int getMaxNumAttempts() { return maxNumAttempts.getValue(); }

                @SuppressWarnings("DefaultLocale")
                @Override
                public String toString() {
                    // Example: 3 attempts at 1000 ms print as "Uniform(maxNumAttempts=3
                    // intervalMillis=1000)".
                    return String.format(
                        Locale.getDefault(),
                        "%s(maxNumAttempts=%d intervalMillis=%d)",
                        getClass().getSimpleName(),
                        maxNumAttempts.getValue(),
                        intervalMillis.getValue()
                    );
                }
            }

        }

        /// The payment page theme, made of an optional size and an optional style.
        public final static class Theme {

            /**
             * Source-retention marker for the SIZE_* constants; it is not enforced.
             */
            @Retention(RetentionPolicy.SOURCE)
            public @interface Size {}

            public final static int SIZE_SMALL = 0;
            public final static int SIZE_MEDIUM = 1;
            public final static int SIZE_LARGE = 2;

            /**
             * A null size or style means the default and prints as "<default>".
             */
            private final Integer size;
            private final Style style;

            /**
             * Builds the all-default theme that backs getDefault and the default Payments.
             */
            Theme() {
                this(null, null);
            }

            public Theme(Integer size, Style style) {
                this.size = size;
                this.style = style;
            }

            private final static class DefaultHolder {
                public final static Theme instance = new Theme();
            }

            public static Theme getDefault() { return DefaultHolder.instance; }

            /**
             * Maps a size constant to its lowercase name; an unknown value gives an empty string,
             * so "Size: " is followed by nothing.
             */
            static String sizeToString(int size) {
                switch (size) {
                    case Theme.SIZE_LARGE: return "large";
                    case Theme.SIZE_MEDIUM: return "medium";
                    case Theme.SIZE_SMALL: return "small";
                    default: return "";
                }
            }

            public Integer getSize() { return size; }

            public Style getStyle() { return style; }

            @Override
            public String toString() { return toString(", "); }

            /**
             * Example with separator ", ": a medium theme with the dark style prints "Size:
             * medium, Style: Dark (id=" followed by that style's id and ")".
             */
            public String toString(String separator) {
                return ListUtils.reduceToString(List.of(
                        "Size: " + Optional.ofNullable(size).map(Theme::sizeToString).orElse("<default>"),
                        "Style: " + Optional.ofNullable(style).map(it -> it.getClass().getSimpleName() + " (id=" + it.getId() + ")").orElse("<default>")
                ), separator);
            }

            /**
             * Returns a new Theme with the given size and the current style; the annotation does
             * not restrict the value.
             */
            public Theme withSize(@Size Integer size) {
                return new Theme(size, style);
            }

            /**
             * Returns a new Theme with the given style and the current size.
             */
            public Theme withStyle(Style style) {
                return new Theme(size, style);
            }

            /**
             * A style is identified only by its id string. Dark and Light are singletons with
             * fixed ids; Custom carries any id the caller passes.
             */
            public static abstract class Style {

                private final String id;

                /**
                 * Protected, so styles are created only through the subclasses and the factory
                 * methods.
                 */
                protected Style(String id) {
                    this.id = id;
                }

                /**
                 * Creates a new Custom for each call; the id is not validated.
                 */
                public static Style forCustom(String id) {
                    return new Custom(id);
                }

                public static Style forDark() { return Dark.INSTANCE; }

                public static Style forLight() { return Light.INSTANCE; }

                public String getId() { return id; }

                /**
                 * Prints only the id; Theme.toString adds the class name itself.
                 */
                @Override
                public String toString() { return getId(); }

                public final static class Dark extends Style {

                    final static Dark INSTANCE = new Dark();

                    /**
                     * Dark and Light differ only in the fixed id each passes to Style.
                     */
                    Dark() { super("63295aab2e47fab76f7708e3"); }
                }

                public final static class Light extends Style {

                    final static Light INSTANCE = new Light();

                    Light() { super("63295a9a2e47fab76f7708e1"); }
                }

                /**
                 * Carries a caller-chosen id, stored unchanged by the Style constructor.
                 */
                public final static class Custom extends Style {
                    Custom(String id) { super(id); }
                }
            }

        }

    }

}

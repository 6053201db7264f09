package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The full client configuration: the common, payments and analytics parts plus the integration
 * that decides which implementation BillingClientFactory builds.
 */
public class Config extends ConfigWithoutIntegration {

    private final Integration integration;

    public Config(Common common, Payments payments, Analytics analytics, Integration integration) {
        super(common, payments, analytics);
        this.integration = integration;
    }

    public Integration getIntegration() { return integration; }

    /**
     * The backend the client talks to. The constructor is package-private, so the kinds nested
     * here are the only ones.
     */
    public abstract static class Integration {

        Integration() {}

        public static final class Privonor extends Integration {

            private final Authentication authentication;
            private final Events events;

            /**
             * A null events config means no events: purchases are then read from the inventory.
             */
            public Privonor(@NonNull Authentication authentication, @Nullable Events events) {
                this.authentication = authentication;
                this.events = events;
            }

            public @NonNull Authentication getAuthentication() { return authentication; }

            public @Nullable Events getEvents() { return events; }

            /// The project and the login widget arguments that sign the user in.
            public static final class Authentication {

                private final ProjectId projectId;
                private final LoginPrivonorWidget.Args widgetArgs;

                public Authentication(@NonNull ProjectId projectId, @NonNull LoginPrivonorWidget.Args widgetArgs) {
                    this.projectId = projectId;
                    this.widgetArgs = widgetArgs;
                }

                public @NonNull ProjectId getProjectId() { return projectId; }

                public @NonNull LoginPrivonorWidget.Args getWidgetArgs() { return widgetArgs; }
            }

            /// How purchases are learnt from the backend's events.
            public static final class Events {

                private final QueryPeriod defaultQueryPeriod;
                private final QueryProfile queryProfileIfExpectingPurchases;
                private final boolean externalFreePurchaseHandlingEnabled;
                private final EventListener eventListener;

                /**
                 * A null default query period means no polling unless a purchase is expected; a
                 * null profile means no extra polling while one is.
                 */
                public Events(
                        @Nullable QueryPeriod defaultQueryPeriod,
                        @Nullable QueryProfile queryProfileIfExpectingPurchases,
                        boolean externalFreePurchaseHandlingEnabled,
                        @Nullable EventListener eventListener
                ) {
                    this.defaultQueryPeriod = defaultQueryPeriod;
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                    this.eventListener = eventListener;
                }

                public @Nullable QueryPeriod getDefaultQueryPeriod() { return defaultQueryPeriod; }

                public @Nullable QueryProfile getQueryProfileIfExpectingPurchases() { return queryProfileIfExpectingPurchases; }

                public boolean isExternalFreePurchaseHandlingEnabled() { return externalFreePurchaseHandlingEnabled; }

                public @Nullable EventListener getEventListener() { return eventListener; }

                public static final class QueryPeriod {

                    private final long periodMillis;

                    public QueryPeriod(long periodMillis) {
                        this.periodMillis = periodMillis;
                    }

                    public long getPeriodMillis() { return periodMillis; }
                }

                /**
                 * Polling for a limited time: every period until the timeout, or until
                 * maxTickCount queries have run (0 or less means no cap on the count).
                 */
                public static final class QueryProfile {

                    private final QueryPeriod period;
                    private final long timeoutMillis;
                    private final int maxTickCount;

                    public QueryProfile(@NonNull QueryPeriod period, long timeoutMillis, int maxTickCount) {
                        this.period = period;
                        this.timeoutMillis = timeoutMillis;
                        this.maxTickCount = maxTickCount;
                    }

                    public @NonNull QueryPeriod getPeriod() { return period; }

                    public long getTimeoutMillis() { return timeoutMillis; }

                    public int getMaxTickCount() { return maxTickCount; }
                }

                public interface EventListener {
                    /**
                     * @return true when the event is consumed; later listeners then don't get it.
                     */
                    boolean onEvent(@NonNull PrivonorEvent event);
                }
            }
        }
    }
}

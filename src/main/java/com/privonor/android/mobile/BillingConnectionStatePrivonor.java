/*
 * Models the client's connection lifecycle as a small family of state objects that answer five
 * yes/no queries, each kind overriding only the queries that are true for it. The four plain
 * states carry no data, so one shared instance of each is enough. The signed-in kinds carry the
 * sign-in future, the session's managers and an optional in-flight purchases query;
 * AuthenticatedWithProducts adds the catalog fetch future and a request cache. Changing a future
 * means building a copy through a with...I method, and the copy keeps the source's managers.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The connection states of BillingClientImplPrivonor. Disconnected, Connecting, Connected and
 * Closed are singletons. The authenticated states are immutable: each with...I method returns a
 * copy of the same kind and leaves the receiver unchanged. toString gives the static name.
 */
final class BillingConnectionStatePrivonor {

    /**
     * Never instantiated; it only groups the nested state types.
     */
    private BillingConnectionStatePrivonor() {
    }

    /**
     * Base of the states: every query answers false unless a kind says otherwise.
     */
    private abstract static class Base implements IBillingConnectionStatePrivonor {
        @Override
        public boolean isDisconnected() { return false; }

        @Override
        public boolean isConnecting() { return false; }

        @Override
        public boolean isConnected() { return false; }

        @Override
        public boolean isClosed() { return false; }

        @Override
        public boolean isAuthenticated() { return false; }
    }

    /**
     * The first state; startConnection leaves it for Connecting.
     */
    static final class Disconnected extends Base {
        /**
         * Created when the class loads, and the constructor is private, so this is the only
         * Disconnected object and identity comparison with getInstance() holds.
         */
        private static final Disconnected INSTANCE = new Disconnected();

        private Disconnected() {
        }

        static @NonNull Disconnected getInstance() { return INSTANCE; }

        /**
         * Static, so it is hidden rather than overridden in each kind; toString calls it to report
         * the name.
         */
        static @NonNull String getStaticName() { return "Disconnected"; }

        @Override
        public boolean isDisconnected() { return true; }

        @Override
        public @NonNull String toString() { return getStaticName(); }
    }

    static final class Connecting extends Base {
        private static final Connecting INSTANCE = new Connecting();

        private Connecting() {
        }

        static @NonNull Connecting getInstance() { return INSTANCE; }

        static @NonNull String getStaticName() { return "Connecting"; }

        /**
         * Only this query is true, so a connecting state is neither connected nor disconnected.
         */
        @Override
        public boolean isConnecting() { return true; }

        @Override
        public @NonNull String toString() { return getStaticName(); }
    }

    /**
     * Connected but not signed in; the first authentication starts from here.
     */
    static final class Connected extends Base {
        private static final Connected INSTANCE = new Connected();

        private Connected() {
        }

        static @NonNull Connected getInstance() { return INSTANCE; }

        static @NonNull String getStaticName() { return "Connected"; }

        /**
         * Authenticated also answers true here, so isConnected alone cannot tell Connected from a
         * signed-in state; isAuthenticated can.
         */
        @Override
        public boolean isConnected() { return true; }

        @Override
        public @NonNull String toString() { return getStaticName(); }
    }

    /**
     * Terminal: a closed client is never used again.
     */
    static final class Closed extends Base {
        private static final Closed INSTANCE = new Closed();

        private Closed() {
        }

        static @NonNull Closed getInstance() { return INSTANCE; }

        static @NonNull String getStaticName() { return "Closed"; }

        /**
         * The only query that is true for this state.
         */
        @Override
        public boolean isClosed() { return true; }

        @Override
        public @NonNull String toString() { return getStaticName(); }
    }

    /**
     * A signed-in (or signing-in) state. It counts as connected.
     */
    interface IAuthenticated extends IBillingConnectionStatePrivonor {
        /**
         * Static interface methods are not inherited by implementing classes, so Authenticated
         * declares its own getStaticName with the same text.
         */
        static @NonNull String getStaticName() { return "Authenticated"; }

        /**
         * The pending or finished sign-in (or re-authentication) of this state.
         */
        @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();

        /**
         * Returns a new state with only the auth future replaced and the receiver left unchanged.
         * Implementations narrow the return type so that a products-carrying state stays one.
         */
        @NonNull IAuthenticated withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture);

        @NonNull PrivonorStoreManager getStoreManager();

        @NonNull PrivonorPurchaseManager getPurchaseManager();

        /**
         * Empty when no events are configured.
         */
        @NonNull Optional<PrivonorEventManager> getEventManager();

        /**
         * The purchases query in flight, shared by concurrent queries; empty when there is none.
         */
        @NonNull Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture();

        /**
         * A copy holding the given purchases query; null for none.
         */
        @NonNull IAuthenticated withPurchasesQueryFutureI(
                @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture
        );
    }

    /**
     * Made from the Connected state with the sign-in future and the managers of the session.
     */
    static class Authenticated extends Base implements IAuthenticated {
        /**
         * Never null; it may still be pending while signing in, or be completed with either an
         * error BillingResult or an AuthPayload.
         */
        private final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
        /**
         * Null when no events are configured; it is exposed only through the Optional getter.
         */
        private final @Nullable PrivonorEventManager eventManager;
        private final PrivonorPurchaseManager purchaseManager;
        private final PrivonorStoreManager storeManager;
        /**
         * Always null in a state built from Connected; only a copy can hold a query future.
         */
        private final @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture;

        Authenticated(
                @NonNull Connected connected,
                @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                @Nullable PrivonorEventManager eventManager,
                @NonNull PrivonorPurchaseManager purchaseManager,
                @NonNull PrivonorStoreManager storeManager
        ) {
            Objects.requireNonNull(connected, "connected");
            this.authFuture = Objects.requireNonNull(authFuture, "authFuture");
            this.eventManager = eventManager;
            this.purchaseManager = Objects.requireNonNull(purchaseManager, "purchaseManager");
            this.storeManager = Objects.requireNonNull(storeManager, "storeManager");
            // A fresh sign-in starts with no purchases query in flight.
            this.purchasesQueryFuture = null;
        }

        /**
         * A copy of source with the given futures.
         */
        private Authenticated(
                @NonNull Authenticated source,
                @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture
        ) {
            // The event, purchase and store managers are taken from source by reference, so every
            // copy works with the same session objects.
            this.authFuture = Objects.requireNonNull(authFuture, "authFuture");
            this.eventManager = source.eventManager;
            this.purchaseManager = source.purchaseManager;
            this.storeManager = source.storeManager;
            this.purchasesQueryFuture = purchasesQueryFuture;
        }

        static @NonNull String getStaticName() { return "Authenticated"; }

        @Override
        public boolean isConnected() { return true; }

        @Override
        public boolean isAuthenticated() { return true; }

        @Override
        public @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {
            return authFuture;
        }

        @Override
        public @NonNull Authenticated withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            // The copy keeps the current purchases query; only the auth future changes.
            return new Authenticated(this, authFuture, purchasesQueryFuture);
        }

        @Override
        public @NonNull PrivonorStoreManager getStoreManager() {
            return storeManager;
        }

        @Override
        public @NonNull PrivonorPurchaseManager getPurchaseManager() {
            return purchaseManager;
        }

        @Override
        public @NonNull Optional<PrivonorEventManager> getEventManager() {
            return Optional.ofNullable(eventManager);
        }

        @Override
        public @NonNull Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {
            return Optional.ofNullable(purchasesQueryFuture);
        }

        @Override
        public @NonNull Authenticated withPurchasesQueryFutureI(
                @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture
        ) {
            // Passing null gives a copy with no query in flight; the auth future is kept.
            return new Authenticated(this, authFuture, purchasesQueryFuture);
        }

        @Override
        public @NonNull String toString() { return getStaticName(); }
    }

    /**
     * An Authenticated state that also holds the one fetch of all virtual items and the cache of
     * product details requests built on it. Copies share the same productsRequests map.
     */
    static final class AuthenticatedWithProducts extends Authenticated {
        /**
         * Package-visible and final, read directly rather than through a getter; set once when the
         * state is built and carried unchanged into every copy.
         */
        final CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture;
        /**
         * Keyed by QueryProductDetailsParams.Signature, whose equality decides when two queries
         * map to the same entry.
         */
        final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests;

        AuthenticatedWithProducts(
                @NonNull Authenticated authenticated,
                @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture
        ) {
            // Starts from the source's current auth and purchases futures and a new empty map. Two
            // calls on the same Authenticated therefore give states with separate maps.
            this(
                    authenticated,
                    authenticated.getAuthFuture(),
                    authenticated.getPurchasesQueryFuture().orElse(null),
                    fetchedVirtualItemsFuture,
                    new HashMap<>()
            );
        }

        /**
         * Stores the map reference itself; this private constructor is the only path through which
         * an existing map is passed in.
         */
        private AuthenticatedWithProducts(
                @NonNull Authenticated source,
                @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture,
                @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
                @NonNull HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests
        ) {
            // The super copy constructor takes only the managers from source; both futures come
            // from the arguments.
            super(source, authFuture, purchasesQueryFuture);
            this.fetchedVirtualItemsFuture = Objects.requireNonNull(fetchedVirtualItemsFuture, "fetchedVirtualItemsFuture");
            this.productsRequests = productsRequests;
        }

        static @NonNull String getStaticName() { return "AuthenticatedWithProducts"; }

        /**
         * Without these overrides, Authenticated's versions would return a plain Authenticated,
         * dropping the fetch future and the request map.
         */
        @Override
        public @NonNull AuthenticatedWithProducts withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            return new AuthenticatedWithProducts(
                    this, authFuture, getPurchasesQueryFuture().orElse(null), fetchedVirtualItemsFuture, productsRequests
            );
        }

        @Override
        public @NonNull AuthenticatedWithProducts withPurchasesQueryFutureI(
                @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture
        ) {
            return new AuthenticatedWithProducts(
                    this, getAuthFuture(), purchasesQueryFuture, fetchedVirtualItemsFuture, productsRequests
            );
        }

        /**
         * Needed because getStaticName is static; the inherited toString would otherwise report
         * "Authenticated".
         */
        @Override
        public @NonNull String toString() { return getStaticName(); }
    }
}

// Stand-in for the outside Privonor service behind the stand-in modules of stubs/ (login, store,
// inventory, payments), written from the callers in this project (not the real code).
package com.privonor.android.backend;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.event.EventResponse;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory backend: per project a catalog, users keyed by login id, the tokens the login
 * stand-in issued, orders with their payment tokens and invoices, and per user the inventories
 * and event queues. Every answer comes from what was added or done before. A request with an
 * unknown or expired token, or about something that does not exist, throws
 * IllegalStateException. Thread-safe: every method is synchronized.
 */
public final class Backend {
    private static final Backend INSTANCE = new Backend();
    private static final long ACCESS_TOKEN_LIFETIME_SECS = 3600;

    /** Token data the login stand-in issued: access token, refresh token, expiry (Unix secs). */
    public static final class Session {
        public final String accessToken;
        public final String refreshToken;
        public final long expirySecs;

        public Session(@NonNull String accessToken, @NonNull String refreshToken, long expirySecs) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expirySecs = expirySecs;
        }
    }

    private static final class CatalogItem {
        final String sku, name, type, currency;
        final @Nullable BigDecimal price;

        CatalogItem(String sku, String name, String type, @Nullable BigDecimal price, String currency) {
            this.sku = sku;
            this.name = name;
            this.type = type;
            this.price = price;
            this.currency = currency;
        }
    }

    private static final class User {
        final String loginId;
        /** project id -> sku -> owned quantity, in the order first granted */
        final Map<Integer, LinkedHashMap<String, Long>> inventories = new HashMap<>();
        /** project id -> events not taken yet, oldest first */
        final Map<Integer, List<EventResponse>> events = new HashMap<>();

        User(String loginId) {
            this.loginId = loginId;
        }
    }

    private static final class AccessGrant {
        final User user;
        final long expirySecs;

        AccessGrant(User user, long expirySecs) {
            this.user = user;
            this.expirySecs = expirySecs;
        }
    }

    private static final class Order {
        final long id;
        final int projectId;
        final User owner;
        final String paymentToken;
        final @Nullable PaymentOptions options;
        final LinkedHashMap<String, Long> items = new LinkedHashMap<>();
        OrderResponse.Status status = OrderResponse.Status.NEW;
        /** The latest invoice: 0 = none yet */
        long invoiceId;
        InvoicesDataResponse.Status invoiceStatus = InvoicesDataResponse.Status.CREATED;

        Order(long id, int projectId, User owner, String paymentToken, @Nullable PaymentOptions options) {
            this.id = id;
            this.projectId = projectId;
            this.owner = owner;
            this.paymentToken = paymentToken;
            this.options = options;
        }
    }

    private final Map<Integer, LinkedHashMap<String, CatalogItem>> catalogs = new HashMap<>();
    private final Map<String, User> usersByLoginId = new HashMap<>();
    private final Map<String, AccessGrant> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<Long, Order> orders = new HashMap<>();
    private final Map<String, Order> ordersByPaymentToken = new HashMap<>();
    private @Nullable Session deviceSession;
    private boolean payNextPayment;
    private long lastOrderId;
    private long lastInvoiceId;
    private long lastEventId;

    private Backend() {
    }

    public static @NonNull Backend get() {
        return INSTANCE;
    }

    // region What tests and the example call

    /** Forgets everything, the login module's stored token data included. */
    public synchronized void reset() {
        catalogs.clear();
        usersByLoginId.clear();
        accessTokens.clear();
        refreshTokens.clear();
        orders.clear();
        ordersByPaymentToken.clear();
        deviceSession = null;
        payNextPayment = false;
        lastOrderId = 0;
        lastInvoiceId = 0;
        lastEventId = 0;
    }

    /**
     * Adds an item to a project's catalog, or replaces the one with the same sku. price is a
     * decimal such as "1.99"; null makes the item free.
     */
    public synchronized void addItem(
            int projectId,
            @NonNull String sku,
            @NonNull String name,
            @NonNull String type,
            @Nullable String price,
            @NonNull String currency
    ) {
        if (sku.isEmpty()) {
            throw new IllegalArgumentException("An item needs a sku");
        }
        catalogs.computeIfAbsent(projectId, id -> new LinkedHashMap<>())
                .put(sku, new CatalogItem(sku, name, type, price != null ? new BigDecimal(price) : null, currency));
    }

    /**
     * As the app's own server: creates an order of one unit of sku for the user of userToken and
     * returns its payment token. sku == null: a payment with no order items (it completes
     * without a completed order id).
     */
    public synchronized @NonNull String createPaymentToken(int projectId, @NonNull String userToken, @Nullable String sku) {
        final User user = userFor(userToken);
        final Order order = newOrder(projectId, user, null);
        if (sku != null) {
            requireItem(projectId, sku);
            order.items.put(sku, 1L);
        }
        return order.paymentToken;
    }

    /** One-shot: the next payment screen pays instead of cancelling. */
    public synchronized void payNextPayment() {
        payNextPayment = true;
    }

    /**
     * A free purchase made elsewhere: a DONE order of one unit of the free item sku, the item
     * granted and a FREE_ORDER event recorded. Returns the order id.
     */
    public synchronized long claimFreeItem(int projectId, @NonNull String userToken, @NonNull String sku) {
        final User user = userFor(userToken);
        final CatalogItem item = requireItem(projectId, sku);
        if (item.price != null && item.price.signum() != 0) {
            throw new IllegalStateException(String.format("Item is not free (project_id=%d sku=%s)", projectId, sku));
        }
        final Order order = newOrder(projectId, user, null);
        order.items.put(sku, 1L);
        order.status = OrderResponse.Status.DONE;
        grant(order, EventResponse.Type.FREE_ORDER, null);
        return order.id;
    }

    /** The options the order was created with; null for an order the app's server created. */
    public synchronized @Nullable PaymentOptions getOrderOptions(long orderId) {
        final Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalStateException("Unknown order (order_id=" + orderId + ")");
        }
        return order.options;
    }

    // endregion

    // region Login

    /** Signs in the user of loginId (created on first sign-in) with fresh token data. */
    public synchronized @NonNull Session signIn(@NonNull String loginId) {
        return issueSession(usersByLoginId.computeIfAbsent(loginId, User::new));
    }

    /** Exchanges a refresh token (usable once) for fresh token data. */
    public synchronized @NonNull Session refreshSession(@NonNull String refreshToken) {
        final User user = refreshTokens.remove(refreshToken);
        if (user == null) {
            throw new IllegalStateException("Unknown refresh token");
        }
        return issueSession(user);
    }

    /** The login module's stored token data on this device. */
    public synchronized @Nullable Session getDeviceSession() {
        return deviceSession;
    }

    public synchronized void saveDeviceSession(@Nullable Session session) {
        deviceSession = session;
    }

    // endregion

    // region Store

    public synchronized @NonNull VirtualItemsResponse getVirtualItems(int projectId, @NonNull String token, int limit, int offset) {
        userFor(token);
        final List<CatalogItem> catalog = new ArrayList<>(catalogOf(projectId).values());
        final List<VirtualItemsResponse.Item> page = new ArrayList<>();
        for (CatalogItem item : page(catalog, limit, offset)) {
            page.add(new VirtualItemsResponse.Item(
                    item.sku, item.name, item.type,
                    item.price != null ? new VirtualItemsResponse.Price(item.price, item.currency) : null
            ));
        }
        return new VirtualItemsResponse(page, hasMore(catalog.size(), limit, offset), null);
    }

    public synchronized @NonNull CreateOrderResponse createOrder(
            int projectId, @NonNull String token, @NonNull String sku, @Nullable PaymentOptions options, long quantity) {
        final User user = userFor(token);
        requireItem(projectId, sku);
        if (quantity < 1) {
            throw new IllegalStateException("Invalid quantity: " + quantity);
        }
        final Order order = newOrder(projectId, user, options);
        order.items.put(sku, quantity);
        return new CreateOrderResponse(order.id, order.paymentToken);
    }

    /** token: the owner's access token or the order's payment token. */
    public synchronized @NonNull OrderResponse getOrder(int projectId, @NonNull String token, long orderId) {
        final Order order = orders.get(orderId);
        if (order == null || !token.equals(order.paymentToken)) {
            final User user = userFor(token);
            if (order == null || order.owner != user) {
                throw new IllegalStateException("Unknown order (order_id=" + orderId + ")");
            }
        }
        if (order.projectId != projectId) {
            throw new IllegalStateException(String.format("Unknown order (order_id=%d project_id=%d)", orderId, projectId));
        }
        final List<OrderResponse.Item> items = new ArrayList<>();
        order.items.forEach((sku, quantity) -> items.add(new OrderResponse.Item(sku, quantity)));
        return new OrderResponse(order.id, order.status, items);
    }

    public synchronized @NonNull List<EventResponse> takeUserEvents(int projectId, @NonNull String token) {
        final List<EventResponse> events = userFor(token).events.remove(projectId);
        return events != null ? events : new ArrayList<>();
    }

    // endregion

    // region Inventory

    public synchronized @NonNull InventoryResponse getInventory(int projectId, @NonNull String token, int limit, int offset) {
        final Map<String, Long> inventory = inventoryOf(userFor(token), projectId);
        final List<Map.Entry<String, Long>> owned = new ArrayList<>(inventory.entrySet());
        final List<InventoryResponse.Item> page = new ArrayList<>();
        for (Map.Entry<String, Long> entry : page(owned, limit, offset)) {
            final CatalogItem item = requireItem(projectId, entry.getKey());
            page.add(new InventoryResponse.Item(item.sku, item.name, item.type, entry.getValue()));
        }
        return new InventoryResponse(page);
    }

    public synchronized void consumeItem(int projectId, @NonNull String token, @NonNull String sku, long quantity) {
        final Map<String, Long> inventory = inventoryOf(userFor(token), projectId);
        final Long owned = inventory.get(sku);
        if (owned == null) {
            throw new IllegalStateException("Item not owned (sku=" + sku + ")");
        }
        if (quantity < 1 || quantity > owned) {
            throw new IllegalStateException(String.format("Cannot consume %d of %d owned (sku=%s)", quantity, owned, sku));
        }
        if (quantity == owned) {
            inventory.remove(sku);
        } else {
            inventory.put(sku, owned - quantity);
        }
    }

    // endregion

    // region Payments

    /** The payment's state: its latest invoice (CREATED while it has none). */
    public synchronized @NonNull InvoicesDataResponse getInvoicesData(@NonNull String paymentToken) {
        return invoicesData(orderForPaymentToken(paymentToken));
    }

    /**
     * The payment screen's run: a new invoice, DONE when payNextPayment() was called since the
     * last run (the order PAID, its items granted, ORDER_PAID events recorded), CANCELED
     * otherwise. An already paid order cannot be paid again.
     */
    public synchronized @NonNull InvoicesDataResponse runPaymentScreen(@NonNull String paymentToken) {
        final Order order = orderForPaymentToken(paymentToken);
        if (order.status != OrderResponse.Status.NEW) {
            throw new IllegalStateException(String.format("Order is %s (order_id=%d)", order.status, order.id));
        }
        final boolean pay = payNextPayment;
        payNextPayment = false;
        order.invoiceId = ++lastInvoiceId;
        if (pay) {
            order.invoiceStatus = InvoicesDataResponse.Status.DONE;
            order.status = OrderResponse.Status.PAID;
            grant(order, EventResponse.Type.ORDER_PAID, order.invoiceId);
        } else {
            order.invoiceStatus = InvoicesDataResponse.Status.CANCELED;
        }
        return invoicesData(order);
    }

    // endregion

    private Session issueSession(User user) {
        final String accessToken = "access-" + UUID.randomUUID();
        final String refreshToken = "refresh-" + UUID.randomUUID();
        final long expirySecs = System.currentTimeMillis() / 1000L + ACCESS_TOKEN_LIFETIME_SECS;
        accessTokens.put(accessToken, new AccessGrant(user, expirySecs));
        refreshTokens.put(refreshToken, user);
        return new Session(accessToken, refreshToken, expirySecs);
    }

    private User userFor(@Nullable String accessToken) {
        final AccessGrant grant = accessToken != null ? accessTokens.get(accessToken) : null;
        if (grant == null) {
            throw new IllegalStateException("Unknown access token");
        }
        if (grant.expirySecs <= System.currentTimeMillis() / 1000L) {
            throw new IllegalStateException("Expired access token");
        }
        return grant.user;
    }

    private Map<String, CatalogItem> catalogOf(int projectId) {
        final Map<String, CatalogItem> catalog = catalogs.get(projectId);
        return catalog != null ? catalog : Collections.emptyMap();
    }

    private CatalogItem requireItem(int projectId, String sku) {
        final CatalogItem item = catalogOf(projectId).get(sku);
        if (item == null) {
            throw new IllegalStateException(String.format("Unknown sku (project_id=%d sku=%s)", projectId, sku));
        }
        return item;
    }

    private static LinkedHashMap<String, Long> inventoryOf(User user, int projectId) {
        return user.inventories.computeIfAbsent(projectId, id -> new LinkedHashMap<>());
    }

    private Order newOrder(int projectId, User owner, @Nullable PaymentOptions options) {
        final Order order = new Order(++lastOrderId, projectId, owner, "payment-" + UUID.randomUUID(), options);
        orders.put(order.id, order);
        ordersByPaymentToken.put(order.paymentToken, order);
        return order;
    }

    private Order orderForPaymentToken(String paymentToken) {
        final Order order = ordersByPaymentToken.get(paymentToken);
        if (order == null) {
            throw new IllegalStateException("Unknown payment token");
        }
        return order;
    }

    private static InvoicesDataResponse invoicesData(Order order) {
        final boolean completed = order.invoiceStatus == InvoicesDataResponse.Status.DONE && !order.items.isEmpty();
        return new InvoicesDataResponse(order.invoiceStatus, order.invoiceId, completed ? order.id : null);
    }

    /** Puts the order's items into the owner's inventory and records one event per item. */
    private void grant(Order order, EventResponse.Type type, @Nullable Long invoiceId) {
        final Map<String, Long> inventory = inventoryOf(order.owner, order.projectId);
        final List<EventResponse> events = order.owner.events.computeIfAbsent(order.projectId, id -> new ArrayList<>());
        order.items.forEach((sku, quantity) -> {
            inventory.merge(sku, quantity, Long::sum);
            events.add(new EventResponse(++lastEventId, type, order.id, invoiceId, sku, quantity));
        });
    }

    private static <T> List<T> page(List<T> all, int limit, int offset) {
        if (limit < 0 || offset < 0) {
            throw new IllegalStateException(String.format("Invalid page (limit=%d offset=%d)", limit, offset));
        }
        return new ArrayList<>(all.subList(Math.min(offset, all.size()), (int) Math.min((long) offset + limit, all.size())));
    }

    private static boolean hasMore(int total, int limit, int offset) {
        return limit > 0 && (long) offset + limit < total;
    }
}

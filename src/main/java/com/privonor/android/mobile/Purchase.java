/*
 * Holds one purchase of a single sku, made only through createForPrivonor, which checks its inputs
 * and fills in defaults before the private constructor derives the purchase token from the sku,
 * order id, invoice id and signature. generateSignature turns an invoice id and order id pair into
 * a name-based UUID of the type createForPrivonor takes as its signature. The getters return
 * values in the shapes the listeners use: the product as a one-element list, the order id as text
 * or null, and the signature as UUID text.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A purchase of one product. Its purchase token carries the sku, order id, invoice id and signature
 * and is read back by {@link DecodedPurchaseTokenPrivonor}.
 */
public final class Purchase {
    /**
     * Computed once in the constructor, so it always matches the sku, ids and signature held
     * below.
     */
    private final @NonNull String purchaseToken;
    /**
     * An immutable one-element list from Collections.singletonList; getProducts returns it as is,
     * so callers cannot add to or change it.
     */
    private final @NonNull List<String> products;
    /**
     * Kept as given, including 0 or a negative value; getOrderId turns those into null.
     */
    private final long orderId;
    private final long invoiceId;
    private final @NonNull UUID signature;
    private final @Nullable String developerPayload;
    private final @Nullable String externalTransactionId;
    private final @Nullable String obfuscatedAccountId;
    private final @Nullable String obfuscatedProfileId;
    /**
     * At least 1, because createForPrivonor refuses anything lower before the constructor runs.
     */
    private final int quantity;
    private final long purchaseTime;

    private Purchase(
            final @NonNull NonEmptyString sku,
            final @NonNull UUID signature,
            final long invoiceId,
            final long orderId,
            final @Nullable String developerPayload,
            final @Nullable String externalTransactionId,
            final @Nullable String obfuscatedAccountId,
            final @Nullable String obfuscatedProfileId,
            final int quantity,
            final long purchaseTime
    ) {
        // The ids go to encode as orderId then invoiceId, the reverse of this constructor's
        // parameter order; swapping them would give a different token.
        this.purchaseToken = DecodedPurchaseTokenPrivonor.encode(sku, orderId, invoiceId, signature);
        this.products = Collections.singletonList(sku.getString());
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.signature = signature;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
    }

    /**
     * A name-based UUID of both ids, the same for the same pair. Null for a negative id.
     */
    static @Nullable UUID generateSignature(final long invoiceId, final long orderId) {
        // Only negative ids are refused, so a pair such as (0, 0) still gets a UUID.
        if (invoiceId < 0 || orderId < 0) {
            return null;
        }
        try {
            // Invoice 12 and order 34 give the name "privonor:12:34", so the same pair always
            // gives the same UUID, and (34, 12) gives a different one.
            return UUID.nameUUIDFromBytes(("privonor:" + invoiceId + ":" + orderId).getBytes(StandardCharsets.UTF_8));
        } catch (final InternalError e) {
            // No MD5 on this platform
            return null;
        }
    }

    /**
     * An order id of 0 or less means the purchase has no order of its own. A null quantity is 1,
     * a null time is now. Fails with ERROR (6) for a missing sku or signature or a quantity below 1.
     */
    static @NonNull Either<BillingResult, Purchase> createForPrivonor(
            final @NonNull NonEmptyString sku,
            final @NonNull UUID signature,
            final long invoiceId,
            final long orderId,
            final @Nullable String developerPayload,
            final @Nullable String externalTransactionId,
            final @Nullable String obfuscatedAccountId,
            final @Nullable String obfuscatedProfileId,
            final @Nullable Integer quantity,
            final @Nullable Long purchaseTimeMillis
    ) {
        // A null quantity becomes 1; 0 or a negative value passes through here and is refused by
        // the next check.
        final int quantity_ = quantity != null ? quantity : 1;
        // The @NonNull annotations are not enforced at run time, so null sku and signature are
        // still checked here.
        if (sku == null || signature == null || quantity_ < 1) {
            return Either.left(BillingResult.create(BillingClient.BillingResponseCode.ERROR, String.format(
                    Locale.getDefault(),
                    "Cannot create a purchase (sku=%s signature=%s quantity=%d)",
                    sku, signature, quantity_
            )));
        }

        // A null time is taken from the clock now, when the purchase is created.
        return Either.right(new Purchase(
                sku,
                signature,
                invoiceId,
                orderId,
                developerPayload,
                externalTransactionId,
                obfuscatedAccountId,
                obfuscatedProfileId,
                quantity_,
                purchaseTimeMillis != null ? purchaseTimeMillis : System.currentTimeMillis()
        ));
    }

    public @NonNull String getPurchaseToken() {
        return this.purchaseToken;
    }

    /**
     * The one sku bought.
     */
    public @NonNull List<String> getProducts() {
        return this.products;
    }

    /**
     * Null when the purchase has no order.
     */
    public @Nullable String getOrderId() {
        // An orderId of 42 gives "42"; 0 or a negative value gives null.
        return this.orderId > 0 ? String.valueOf(this.orderId) : null;
    }

    public @Nullable String getDeveloperPayload() {
        return this.developerPayload;
    }

    public @NonNull String getSignature() {
        // UUID.toString gives the 36-character hyphenated form.
        return this.signature.toString();
    }

    public int getQuantity() {
        return this.quantity;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getPurchaseTime() {
        return this.purchaseTime;
    }

    @NonNull
    @Override
    public String toString() {
        // The order id goes through getOrderId, so a purchase without an order prints
        // orderId=null.
        return "Purchase{products=" + products +
                " orderId=" + getOrderId() +
                " invoiceId=" + invoiceId +
                " quantity=" + quantity +
                " purchaseTime=" + purchaseTime +
                " developerPayload=" + developerPayload +
                " externalTransactionId=" + externalTransactionId +
                " obfuscatedAccountId=" + obfuscatedAccountId +
                " obfuscatedProfileId=" + obfuscatedProfileId +
                " signature=" + signature +
                " purchaseToken=" + purchaseToken +
                "}";
    }
}

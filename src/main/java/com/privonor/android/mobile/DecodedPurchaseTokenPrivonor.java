package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/**
 * The content of a purchase token made by {@link Purchase}. A token is {@link #PREFIX} followed by
 * the URL-safe Base64 (no padding) of "orderId:invoiceId:signature:sku" in UTF-8. The sku comes
 * last, so it may hold any character.
 */
final class DecodedPurchaseTokenPrivonor {
    static final String PREFIX = "pvn1.";
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final @NonNull String sku;
    private final long orderId;
    private final long invoiceId;
    private final @NonNull UUID signature;

    private DecodedPurchaseTokenPrivonor(final @NonNull String sku, final long orderId, final long invoiceId, final @NonNull UUID signature) {
        this.sku = sku;
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.signature = signature;
    }

    static @NonNull String encode(final @NonNull NonEmptyString sku, final long orderId, final long invoiceId, final @NonNull UUID signature) {
        final String payload = orderId + ":" + invoiceId + ":" + signature + ":" + sku.getString();
        return PREFIX + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
    }

    /**
     * A null, blank or malformed token, or one not made by {@link Purchase}, is an Error.
     */
    public static @NonNull Either<Error, DecodedPurchaseTokenPrivonor> parse(final String purchaseToken) {
        if (purchaseToken == null || purchaseToken.trim().isEmpty()) {
            return Either.left(Error.forMessage("Purchase token is empty"));
        }
        if (!purchaseToken.startsWith(PREFIX)) {
            return Either.left(Error.of("Not a Privonor purchase token (purchaseToken=%s)", purchaseToken));
        }

        final String payload;
        try {
            payload = new String(Base64.decode(purchaseToken.substring(PREFIX.length()), BASE64_FLAGS), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            return Either.left(Error.of(e, "Purchase token is not valid Base64 (purchaseToken=%s)", purchaseToken));
        }

        final String[] parts = payload.split(":", 4);
        final Optional<Long> orderIdOpt = parts.length == 4 ? MiscUtils.parseLong(parts[0]) : Optional.empty();
        final Optional<Long> invoiceIdOpt = parts.length == 4 ? MiscUtils.parseLong(parts[1]) : Optional.empty();
        final Optional<NonEmptyString> skuOpt = parts.length == 4 ? NonEmptyString.of(parts[3]) : Optional.empty();
        UUID signature = null;
        if (parts.length == 4) {
            try {
                signature = UUID.fromString(parts[2]);
            } catch (final IllegalArgumentException e) {
                // Reported below with the other malformed parts
            }
        }
        // Encoding the parts again must give the same token; this also rejects trailing
        // characters that the lenient decoder would drop or fold in.
        if (!orderIdOpt.isPresent() || !invoiceIdOpt.isPresent() || !skuOpt.isPresent() || signature == null
                || !encode(skuOpt.get(), orderIdOpt.get(), invoiceIdOpt.get(), signature).equals(purchaseToken)) {
            return Either.left(Error.of("Purchase token is malformed (purchaseToken=%s)", purchaseToken));
        }

        return Either.right(new DecodedPurchaseTokenPrivonor(skuOpt.get().getString(), orderIdOpt.get(), invoiceIdOpt.get(), signature));
    }

    public @NonNull String getSku() {
        return this.sku;
    }

    /**
     * Empty when the purchase has no order (order id 0 or less).
     */
    public @NonNull Optional<Long> getOriginalOrderId() {
        return this.orderId > 0 ? Optional.of(this.orderId) : Optional.empty();
    }

    @NonNull
    @Override
    public String toString() {
        return "DecodedPurchaseTokenPrivonor{sku=" + sku +
                " orderId=" + orderId +
                " invoiceId=" + invoiceId +
                " signature=" + signature +
                "}";
    }
}

package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

/**
 * A product an app can show and buy, made from a store virtual item. An item without a price is
 * free: its amount is 0 and it has no currency code.
 */
public final class ProductDetails {
    private final @NonNull String productId;
    private final @Nullable String name;
    private final @NonNull String productType;
    private final @NonNull String formattedPrice;
    private final @NonNull BigDecimal priceAmount;
    private final @Nullable String priceCurrencyCode;

    private ProductDetails(
            final @NonNull String productId,
            final @Nullable String name,
            final @NonNull String productType,
            final @NonNull String formattedPrice,
            final @NonNull BigDecimal priceAmount,
            final @Nullable String priceCurrencyCode
    ) {
        this.productId = productId;
        this.name = name;
        this.productType = productType;
        this.formattedPrice = formattedPrice;
        this.priceAmount = priceAmount;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    /**
     * Fails with ITEM_UNAVAILABLE (4) for an item without a sku or of a type that is not a
     * product, and with ERROR (6) for a currency code that is not known. The price is formatted in
     * the item's locale, or the default locale when it has none.
     */
    static @NonNull Either<BillingResult, ProductDetails> fromFetchedVirtualItem(final @NonNull FetchedVirtualItem fetchedItem) {
        final VirtualItemsResponse.Item item = fetchedItem.getVirtualItem();
        if (!NonEmptyString.of(item.getSku()).isPresent()) {
            return Either.left(BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item has no sku (name=" + item.getName() + ")"));
        }

        final Optional<String> productTypeOpt = Optional.ofNullable(item.getType())
                .flatMap(MiscUtils::convPrivonorItemTypeToProductType);
        if (!productTypeOpt.isPresent()) {
            return Either.left(BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, String.format(
                    Locale.getDefault(),
                    "Item type is not supported as a product (sku=%s type=%s)",
                    item.getSku(), item.getType()
            )));
        }

        final Optional<VirtualItemsResponse.Price> priceOpt = Optional.ofNullable(item.getPrice());
        final BigDecimal amount = priceOpt.map(VirtualItemsResponse.Price::getAmountDecimal).orElse(BigDecimal.ZERO);
        final String currencyCode = priceOpt.map(VirtualItemsResponse.Price::getCurrencyId).orElse(null);

        final Locale locale = fetchedItem.getLocale().orElseGet(Locale::getDefault);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        if (currencyCode == null) {
            // A free item in a locale without a currency (no country) shows a plain 0 rather than
            // the generic currency sign.
            final Currency localeCurrency = format.getCurrency();
            if (localeCurrency == null || "XXX".equals(localeCurrency.getCurrencyCode())) {
                format = NumberFormat.getNumberInstance(locale);
            }
        } else {
            final Currency currency;
            try {
                currency = Currency.getInstance(currencyCode);
            } catch (final IllegalArgumentException e) {
                return Either.left(BillingResult.create(BillingClient.BillingResponseCode.ERROR, String.format(
                        Locale.getDefault(),
                        "Item has an unknown currency (sku=%s currency=%s)",
                        item.getSku(), currencyCode
                ), e));
            }
            format.setCurrency(currency);
            // setCurrency leaves the fraction digits of the locale's own currency in place.
            final int fractionDigits = currency.getDefaultFractionDigits();
            if (fractionDigits >= 0) {
                format.setMinimumFractionDigits(fractionDigits);
                format.setMaximumFractionDigits(fractionDigits);
            }
        }

        return Either.right(new ProductDetails(
                item.getSku(),
                item.getName(),
                productTypeOpt.get(),
                format.format(amount),
                amount,
                currencyCode
        ));
    }

    public @NonNull String getProductId() {
        return this.productId;
    }

    public @Nullable String getName() {
        return this.name;
    }

    /**
     * "inapp".
     */
    public @NonNull String getProductType() {
        return this.productType;
    }

    public @NonNull String getFormattedPrice() {
        return this.formattedPrice;
    }

    public @NonNull BigDecimal getPriceAmount() {
        return this.priceAmount;
    }

    /**
     * ISO 4217 code; null for a free item.
     */
    public @Nullable String getPriceCurrencyCode() {
        return this.priceCurrencyCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId +
                " name=" + name +
                " productType=" + productType +
                " formattedPrice=" + formattedPrice +
                " priceAmount=" + priceAmount.toPlainString() +
                " priceCurrencyCode=" + priceCurrencyCode +
                "}";
    }
}

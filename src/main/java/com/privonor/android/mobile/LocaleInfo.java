package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Currency;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * A locale, with the currency of its country.
 */
public final class LocaleInfo {
    private final Locale locale;

    private LocaleInfo(Locale locale) {
        this.locale = locale;
    }

    public static @NonNull LocaleInfo of(@NonNull Locale locale) {
        return new LocaleInfo(Objects.requireNonNull(locale, "locale"));
    }

    /**
     * The device locale.
     */
    public static @NonNull LocaleInfo getDefault() {
        return of(Locale.getDefault());
    }

    public @NonNull Locale getLocale() {
        return locale;
    }

    /**
     * The ISO 4217 code of the locale's country, e.g. "EUR" for de-DE. Empty when the locale has
     * no country, or the country is unknown or has no currency.
     */
    public @NonNull Optional<NonEmptyString> getCurrencyCode() {
        if (locale.getCountry().isEmpty()) {
            return Optional.empty();
        }
        try {
            final Currency currency = Currency.getInstance(locale);
            return currency != null ? NonEmptyString.of(currency.getCurrencyCode()) : Optional.empty();
        } catch (final IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * The IETF language tag, e.g. "en-US".
     */
    @Override
    public @NonNull String toString() {
        return locale.toLanguageTag();
    }
}

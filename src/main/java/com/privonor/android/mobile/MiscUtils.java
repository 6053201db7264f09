/*
 * Small helpers for billing and payment code: a connection-state error message, a mapping from
 * item type to product type, invoice-id and long parsing, null-tolerant formatting, and random
 * numbers whose upper bound can be returned.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

final class MiscUtils {

    /**
     * Joins an optional prefix with a wrong-connection-state message and capitalizes "Wrong" only
     * when the stripped prefix ends in punctuation. "Query" gives "Query wrong connection state
     * (expected=... current=...)". "Failed." gives "Failed.Wrong connection state (...)", with no
     * added space.
     */
    public static @NonNull String buildWrongConnectionStateErrorMessage(
            final @Nullable String prefix,
            final @NonNull String expectedState,
            final @NonNull IBillingConnectionState currentState) {
        final boolean prefixEndsWithPunctuation = NonEmptyString.of(prefix).flatMap(
            p -> NonEmptyString.of(p.getString().strip()).filter(
                s -> {
                    final String str = s.getString();
                    // The prefix is stripped first, so trailing spaces don't hide the final mark;
                    // "Error: " counts as ending in ':'.
                    final char lastChar = str.charAt(str.length() - 1);

                    return (
                        !Character.isSpaceChar(lastChar)
                        && !Character.isAlphabetic(lastChar)
                        && !Character.isDigit(lastChar)
                    );
                }
            )
        ).isPresent();

        return String.format(
            "%s%srong connection state (expected=%s current=%s)",
            prefix != null ? prefix : "",
            prefixEndsWithPunctuation ? "W" : " w",
            expectedState,
            currentState
        );
    }

    /**
     * Only "virtual_good" and "virtual_currency", in any case, map to "inapp"; every other type
     * gives an empty Optional.
     */
    public static @NonNull Optional<String> convPrivonorItemTypeToProductType(final @NonNull String privonorItemType) {
        return OptionalUtils.of(
            privonorItemType.equalsIgnoreCase("virtual_good")
            || privonorItemType.equalsIgnoreCase("virtual_currency"),

            () -> "inapp"
        );
    }

    public static @NonNull Optional<Long> extractInvoiceIdFromResult(final @NonNull XPayments.Result result) {
        // An empty or non-numeric invoice ID gives an empty Optional.
        return NonEmptyString.of(result.getInvoiceId()).flatMap(i -> parseLong(i.getString()));
    }

    public static @NonNull String formatString(final @NonNull String format, final @Nullable Object... args) {
        // A null varargs array returns the format untouched, so any '%' sequences in it are not
        // interpreted.
        return args != null ? String.format(Locale.getDefault(), format, args) : format;
    }

    public static @NonNull Optional<Long> parseLong(final @Nullable String s) {
        // Null or empty input gives empty without attempting a parse.
        if (TextUtils.isEmpty(s)) {
            return Optional.empty();
        }

        try {
            return Optional.of(Long.parseLong(s));
        } catch (final Exception e) {
            return Optional.empty();
        }
    }

    public static float randomInclusive(final float max) {
        final ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // nextDouble(bound) never returns the bound and throws unless max is positive.
        final double value = rnd.nextDouble(max);

        // A draw within one ulp of max snaps to max, so the upper bound can be returned.
        return (float)(Math.abs(value - max) <= Math.ulp(max) ? max : value);
    }

    public static int randomInclusive(final int max) {
        // Adding 1 as a long keeps Integer.MAX_VALUE from overflowing; the result lies in 0..max,
        // and max must not be negative.
        return (int)ThreadLocalRandom.current().nextLong(max + 1L);
    }
}

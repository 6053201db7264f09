/*
 * Joins list items into one string after mapping each item to text; the overloads differ only in
 * defaulting the mapping to identity or the separator to ", ".
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

final class ListUtils {
    private static final String DEFAULT_SEPARATOR = ", ";

    private ListUtils() {
    }

    /**
     * The items joined with the separator, e.g. ["a", "b"] and "; " give "a; b".
     */
    static @NonNull String reduceToString(@NonNull List<String> items, @NonNull String separator) {
        return reduceToString(items, Function.identity(), separator);
    }

    static <T> @NonNull String reduceToString(@NonNull List<T> items, @NonNull Function<? super T, String> toString, @NonNull String separator) {
        // An empty list gives ""; a single item is returned with no separator, e.g. ["a"] gives
        // "a"; items are joined in list order.
        return items.stream().map(toString).collect(Collectors.joining(separator));
    }

    /**
     * Joins with ", ".
     */
    static <T> @NonNull String reduceToString(@NonNull List<T> items, @NonNull Function<? super T, String> toString) {
        return reduceToString(items, toString, DEFAULT_SEPARATOR);
    }
}

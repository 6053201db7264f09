package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * A string that is neither null nor empty. It is not trimmed, so " " is accepted.
 */
public final class NonEmptyString {
    private final String value;

    private NonEmptyString(String value) {
        this.value = value;
    }

    /**
     * Empty for null and "".
     */
    public static @NonNull Optional<NonEmptyString> of(@Nullable String value) {
        return value == null || value.isEmpty() ? Optional.empty() : Optional.of(new NonEmptyString(value));
    }

    public @NonNull String getString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof NonEmptyString && value.equals(((NonEmptyString) o).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public @NonNull String toString() {
        return value;
    }
}

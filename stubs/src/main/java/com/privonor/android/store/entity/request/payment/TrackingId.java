// Stand-in for the outside Privonor store module, written from its callers in this project (not the real code).
package com.privonor.android.store.entity.request.payment;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

/**
 * A tracking id: 1 to 32 characters, each a letter, a digit, '-' or '_'.
 */
public final class TrackingId {
    private static final Pattern FORMAT = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    private final String value;

    private TrackingId(@NonNull String value) {
        this.value = value;
    }

    /** Throws IllegalArgumentException for a value not in the tracking id format. */
    public static @NonNull TrackingId parse(@NonNull String value) {
        if (!FORMAT.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid tracking id format: '" + value + "'");
        }
        return new TrackingId(value);
    }

    public @NonNull String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

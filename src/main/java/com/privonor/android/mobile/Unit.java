package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The type with a single value, for results that carry no data (e.g. {@code Either<Error, Unit>}).
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public @NonNull String toString() {
        return "Unit";
    }
}

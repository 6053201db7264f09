/*
 * Wraps an int checked to be at least 1; the private constructor forces creation through of, which
 * throws for 0 and negatives.
 */
package com.privonor.android.mobile;

/**
 * An int of 1 or more.
 */
public final class PositiveInteger {
    private final int value;

    private PositiveInteger(int value) {
        this.value = value;
    }

    public static PositiveInteger of(int value) throws IllegalArgumentException {
        if (value < 1) {
            throw new IllegalArgumentException("A positive integer must be 1 or more (value=" + value + ")");
        }
        return new PositiveInteger(value);
    }

    public int getValue() {
        return value;
    }
}

/*
 * Static guards on long values that throw IllegalStateException naming the value and its bound
 * when a check fails.
 */
package com.hazelcast.internal.tstore;

/**
 * Checks that stay on in production; a broken invariant throws {@link IllegalStateException}.
 */
public final class Invariants {

    private Invariants() {
    }

    public static void nonNegative(long value) {
        if (value < 0) {
            throw new IllegalStateException("Expected a non-negative value, but got " + value);
        }
    }

    /**
     * Strict: greaterThan(5, 5) throws.
     */
    public static void greaterThan(long value, long bound) {
        if (value <= bound) {
            throw new IllegalStateException("Expected a value greater than " + bound + ", but got " + value);
        }
    }

    public static void lessThanOrEqual(long value, long bound) {
        if (value > bound) {
            throw new IllegalStateException("Expected a value less than or equal to " + bound + ", but got " + value);
        }
    }

    /**
     * Both ends are inclusive: inRange(0, 5, 5) passes and inRange(0, 6, 5) throws.
     */
    public static void inRange(long from, long value, long toInclusive) {
        if (value < from || value > toInclusive) {
            throw new IllegalStateException("Expected a value in [" + from + ", " + toInclusive + "], but got " + value);
        }
    }

    /**
     * The message comes first, followed by " Expected: ..., actual: ...".
     */
    public static void equals(long expected, long actual, String message) {
        if (expected != actual) {
            throw new IllegalStateException(message + " Expected: " + expected + ", actual: " + actual);
        }
    }
}

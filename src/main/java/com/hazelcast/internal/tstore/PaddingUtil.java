package com.hazelcast.internal.tstore;

/**
 * Zero padding of numbers printed in file names and log messages.
 */
public final class PaddingUtil {

    private PaddingUtil() {
    }

    /**
     * Pads {@code value} with leading zeros up to {@code width} characters; a longer value is
     * returned as is.
     */
    public static String leftPadWithZero(String value, int width) {
        if (value.length() >= width) {
            return value;
        }
        // Sized for the padded result, so it never grows.
        StringBuilder sb = new StringBuilder(width);
        for (int i = value.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(value).toString();
    }

    /**
     * Ten digits hold every non-negative int, so the padded numbers sort like the numbers.
     */
    public static String leftPadUpToTenWithZero(int value) {
        // Example: 42 becomes "0000000042". Integer.MAX_VALUE already has ten digits and stays as
        // it is.
        return leftPadWithZero(Integer.toString(value), 10);
    }
}

// Stand-in for the hosting platform's bit arithmetic helpers (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util;

/**
 * Bit arithmetic on powers of two.
 */
public final class QuickMath {

    private QuickMath() {
    }

    public static boolean isPowerOfTwo(long x) {
        return x > 0 && (x & (x - 1)) == 0;
    }

    /**
     * @return the floor of the base-2 logarithm of a positive value
     */
    public static int log2(int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }
}

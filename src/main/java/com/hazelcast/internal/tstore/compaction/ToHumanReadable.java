package com.hazelcast.internal.tstore.compaction;

import java.util.Locale;

/**
 * Formats figures for log and exception messages.
 */
public final class ToHumanReadable {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};
    private static final int KILO = 1024;

    private ToHumanReadable() {
    }

    /**
     * Sizes below a kilobyte stay in bytes; larger ones are given with two decimals in the largest
     * unit they reach. Example: 40 gives "40 bytes", 1536 gives "1.50 KB".
     */
    public static String bytesToString(long bytes) {
        // Negative sizes also stay in bytes.
        if (bytes < KILO) {
            return bytes + " bytes";
        }
        double value = bytes;
        int unit = -1;
        // Stops at EB. Long.MAX_VALUE is just under 8 EB, so the index never runs past the array.
        // Example: 1,048,576 gives "1.00 MB".
        while (value >= KILO && unit < UNITS.length - 1) {
            value /= KILO;
            unit++;
        }
        // Locale.ROOT keeps the decimal point a "." whatever the default locale.
        return String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit]);
    }
}

// Stand-in for the hosting platform's UUID helpers (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/**
 * UUID helpers.
 */
public final class UuidUtil {

    private static final Pattern UUID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private UuidUtil() {
    }

    /**
     * @return a random (version 4) UUID string from a non-cryptographic random source
     */
    public static String newUnsecureUuidString() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long msb = (random.nextLong() & ~0xF000L) | 0x4000L;
        long lsb = (random.nextLong() & ~(0xC000000000000000L)) | 0x8000000000000000L;
        return new UUID(msb, lsb).toString();
    }

    /**
     * @return whether the string is a UUID in its canonical form (8-4-4-4-12 hex digits)
     */
    public static boolean isUUID(String s) {
        return UUID_PATTERN.matcher(s).matches();
    }
}

// Stand-in for the hosting platform's UUID helpers (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * UUID helpers.
 */
public final class UuidUtil {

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
}

// Stand-in for the hosting platform's map helpers (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Map helpers.
 */
public final class MapUtil {

    private static final float LOAD_FACTOR = 0.75f;

    private MapUtil() {
    }

    /**
     * @return a map sized to hold {@code expectedMapSize} entries without resizing
     */
    public static <K, V> ConcurrentMap<K, V> createConcurrentHashMap(int expectedMapSize) {
        return new ConcurrentHashMap<>((int) (expectedMapSize / LOAD_FACTOR) + 1);
    }
}

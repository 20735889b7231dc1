package com.hazelcast.internal.tstore.hybridlog;

/**
 * Regions of the hybrid log, from the oldest addresses to the tail.
 */
public enum HybridLogRegion {
    /**
     * Below the head, on a device that drops data.
     */
    NIRVANA,
    /**
     * Below the head, on the device.
     */
    STABLE,
    /**
     * In memory and read-only for every thread.
     */
    READ_ONLY,
    /**
     * In memory, read-only for some threads and still mutable for others.
     */
    FUZZY,
    /**
     * In memory and mutable.
     */
    MUTABLE
}

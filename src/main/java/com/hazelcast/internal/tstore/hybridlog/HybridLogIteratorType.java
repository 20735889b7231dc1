package com.hazelcast.internal.tstore.hybridlog;

/**
 * Where a hybrid log iterator stops.
 */
public enum HybridLogIteratorType {
    /**
     * Stops at the end address given when it was created.
     */
    BOUNDED,
    /**
     * Stops at the last allocated address of the log.
     */
    UNBOUNDED
}

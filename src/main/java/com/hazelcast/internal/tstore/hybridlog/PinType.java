package com.hazelcast.internal.tstore.hybridlog;

/**
 * How an address is pinned: a read pin keeps its page in memory, a write pin also keeps it
 * mutable.
 */
public enum PinType {
    /**
     * Means no pin, so the page may leave memory or become read-only.
     */
    NONE,
    READ,
    WRITE
}

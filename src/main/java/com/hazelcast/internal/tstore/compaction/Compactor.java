package com.hazelcast.internal.tstore.compaction;

/**
 * Compacts the segments of a hybrid log on a device.
 */
public interface Compactor {

    /**
     * Asks the compactor to stop as soon as it can.
     */
    void interrupt();
}

package com.hazelcast.internal.tstore.device;

/**
 * Opens a new handle of a segment file.
 */
@FunctionalInterface
public interface HybridLogFileHandleProvider {

    /**
     * The file number is the segment number of the device.
     */
    HybridLogFileHandle createHybridLogFileHandle(int fileNo);
}

package com.hazelcast.internal.tstore.device;

/**
 * Thrown when a device can take no more data.
 */
public class DeviceOutOfCapacityException extends DeviceException {

    /**
     * Thrown before any byte of the write reaches the file, so the segment file keeps its size.
     */
    public DeviceOutOfCapacityException(String message) {
        super(message);
    }
}

package com.hazelcast.internal.tstore.device;

/**
 * Figures of a device.
 */
public interface DeviceMetrics {

    /**
     * The bytes the device's segment files take.
     */
    long getDeviceUsageInBytes();
}

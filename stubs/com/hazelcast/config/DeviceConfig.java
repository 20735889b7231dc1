// Stand-in for the hosting platform's device configuration contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

import com.hazelcast.memory.Capacity;

/**
 * Configuration of a device that a tiered store keeps its data on.
 */
public interface DeviceConfig {

    String getName();

    /**
     * @return how much data the device may hold
     */
    Capacity getCapacity();
}

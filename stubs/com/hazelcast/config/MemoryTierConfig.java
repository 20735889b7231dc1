// Stand-in for the hosting platform's memory tier configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

import com.hazelcast.memory.Capacity;
import com.hazelcast.memory.MemoryUnit;

/**
 * Configuration of the part of a tiered store that is kept in memory.
 */
public class MemoryTierConfig {

    public static final Capacity DEFAULT_CAPACITY = new Capacity(256, MemoryUnit.MEGABYTES);

    private Capacity capacity = DEFAULT_CAPACITY;

    /**
     * @return the memory the tier may take over all partitions of the member
     */
    public Capacity getCapacity() {
        return capacity;
    }

    public MemoryTierConfig setCapacity(Capacity capacity) {
        this.capacity = capacity;
        return this;
    }
}

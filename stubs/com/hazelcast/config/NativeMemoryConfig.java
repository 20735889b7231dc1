// Stand-in for the hosting platform's native memory configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

import com.hazelcast.memory.Capacity;
import com.hazelcast.memory.MemoryUnit;

/**
 * Configuration of the native memory of a member.
 */
public class NativeMemoryConfig {

    public static final Capacity DEFAULT_CAPACITY = new Capacity(512, MemoryUnit.MEGABYTES);
    public static final float DEFAULT_METADATA_SPACE_PERCENTAGE = 12.5f;

    private boolean enabled;
    private Capacity capacity = DEFAULT_CAPACITY;
    private float metadataSpacePercentage = DEFAULT_METADATA_SPACE_PERCENTAGE;

    public boolean isEnabled() {
        return enabled;
    }

    public NativeMemoryConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * @return the native memory the member may take
     */
    public Capacity getCapacity() {
        return capacity;
    }

    /**
     * @return the percentage of the capacity kept for metadata
     */
    public float getMetadataSpacePercentage() {
        return metadataSpacePercentage;
    }
}

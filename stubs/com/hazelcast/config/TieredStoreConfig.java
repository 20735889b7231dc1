// Stand-in for the hosting platform's tiered store configuration of a map (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

/**
 * Configuration of the tiered store of a map: whether the map uses it, and its memory and disk tiers.
 */
public class TieredStoreConfig {

    private boolean enabled;
    private MemoryTierConfig memoryTierConfig = new MemoryTierConfig();
    private DiskTierConfig diskTierConfig = new DiskTierConfig();

    public boolean isEnabled() {
        return enabled;
    }

    public TieredStoreConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public MemoryTierConfig getMemoryTierConfig() {
        return memoryTierConfig;
    }

    public TieredStoreConfig setMemoryTierConfig(MemoryTierConfig memoryTierConfig) {
        this.memoryTierConfig = memoryTierConfig;
        return this;
    }

    public DiskTierConfig getDiskTierConfig() {
        return diskTierConfig;
    }
}

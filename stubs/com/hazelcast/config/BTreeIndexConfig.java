// Stand-in for the hosting platform's B+tree index configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

/**
 * Configuration of the B+tree of an index.
 */
public class BTreeIndexConfig {

    private MemoryTierConfig memoryTierConfig = new MemoryTierConfig();

    public MemoryTierConfig getMemoryTierConfig() {
        return memoryTierConfig;
    }

    public BTreeIndexConfig setMemoryTierConfig(MemoryTierConfig memoryTierConfig) {
        this.memoryTierConfig = memoryTierConfig;
        return this;
    }
}

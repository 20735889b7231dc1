// Stand-in for the hosting platform's index configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

/**
 * Configuration of an index of a map.
 */
public class IndexConfig {

    private String name;
    private BTreeIndexConfig bTreeIndexConfig = new BTreeIndexConfig();

    public String getName() {
        return name;
    }

    public IndexConfig setName(String name) {
        this.name = name;
        return this;
    }

    public BTreeIndexConfig getBTreeIndexConfig() {
        return bTreeIndexConfig;
    }

    public IndexConfig setBTreeIndexConfig(BTreeIndexConfig bTreeIndexConfig) {
        this.bTreeIndexConfig = bTreeIndexConfig;
        return this;
    }
}

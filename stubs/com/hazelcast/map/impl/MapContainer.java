// Stand-in for the hosting platform's container of a map's member-wide parts (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;

/**
 * Holds what the partitions of one map share on a member.
 */
public class MapContainer {

    protected final String name;
    protected final MapConfig mapConfig;
    protected final MapServiceContext mapServiceContext;

    /**
     * A container of a map with the configuration that the member's configuration holds for it.
     */
    public MapContainer(String name, Config nodeConfig, MapServiceContext mapServiceContext) {
        this.name = name;
        this.mapConfig = nodeConfig.getMapConfig(name);
        this.mapServiceContext = mapServiceContext;
    }

    public String getName() {
        return name;
    }

    public MapConfig getMapConfig() {
        return mapConfig;
    }

    public MapServiceContext getMapServiceContext() {
        return mapServiceContext;
    }

    /**
     * @return whether the indexes of the map are member-wide rather than kept per partition
     */
    public boolean shouldUseGlobalIndex() {
        return mapServiceContext.isForciblyEnabledGlobalIndex();
    }
}

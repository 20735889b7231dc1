// Stand-in for the hosting platform's per-partition container of map record stores (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl;

import com.hazelcast.map.impl.recordstore.RecordStore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds the record stores of the maps in one partition; a map's record store is created by the
 * map service context on first use.
 */
public class PartitionContainer {

    protected final MapServiceContext mapServiceContext;
    protected final int partitionId;
    protected final ConcurrentMap<String, RecordStore> maps = new ConcurrentHashMap<>();

    public PartitionContainer(MapServiceContext mapServiceContext, int partitionId) {
        this.mapServiceContext = mapServiceContext;
        this.partitionId = partitionId;
    }

    public int getPartitionId() {
        return partitionId;
    }

    /**
     * @return the record store of the map in this partition, created if there is none yet
     */
    public RecordStore getRecordStore(String name) {
        return maps.computeIfAbsent(name, this::createRecordStore);
    }

    private RecordStore createRecordStore(String name) {
        MapContainer mapContainer = mapServiceContext.getMapContainer(name);
        return mapServiceContext.createRecordStore(mapContainer, partitionId);
    }
}

// Stand-in for the hosting platform's context of the map service (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl;

import com.hazelcast.map.impl.recordstore.RecordStore;
import com.hazelcast.spi.impl.NodeEngine;

/**
 * Gives the map service's collaborators.
 */
public interface MapServiceContext {

    NodeEngine getNodeEngine();

    PartitionContainer getPartitionContainer(int partitionId);

    /**
     * @return the container of the map, created if there is none yet
     */
    MapContainer getMapContainer(String mapName);

    /**
     * @return a new record store of the map in the partition
     */
    RecordStore createRecordStore(MapContainer mapContainer, int partitionId);

    /**
     * @return whether every map keeps member-wide (global) indexes, whatever its configuration
     */
    boolean isForciblyEnabledGlobalIndex();
}

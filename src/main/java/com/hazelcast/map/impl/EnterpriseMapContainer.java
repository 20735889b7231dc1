package com.hazelcast.map.impl;

import com.hazelcast.config.Config;
import com.hazelcast.map.impl.operation.steps.engine.Step;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The map container of a map whose entries may be kept in the tiered store.
 */
public class EnterpriseMapContainer extends MapContainer {

    /**
     * A concurrent set, because several partitions may record the same directory at once;
     * duplicates are kept once.
     */
    private final Set<String> tieredStoreIMapDirPaths = ConcurrentHashMap.newKeySet();

    public EnterpriseMapContainer(String name, Config nodeConfig, MapServiceContext mapServiceContext) {
        super(name, nodeConfig, mapServiceContext);
    }

    /**
     * Hands the steps of the partition's index storages to the collector. The partitioned
     * indexes of this container keep no storage that runs steps of its own, so none are handed.
     */
    @SuppressWarnings("rawtypes")
    public void getCustomStepAwareStorage(int partitionId, Consumer<Step> stepsCollector) {
    }

    /**
     * Records a directory that holds tiered store data of this map.
     */
    public void addToTieredStoreIMapDirPaths(String dirPath) {
        // Adding a path that is already recorded changes nothing.
        tieredStoreIMapDirPaths.add(dirPath);
    }
}

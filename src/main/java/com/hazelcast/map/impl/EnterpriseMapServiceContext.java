package com.hazelcast.map.impl;

import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;
import com.hazelcast.internal.tstore.service.TieredStoreService;
import com.hazelcast.internal.tstore.service.impl.TieredStoreServiceImpl;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.map.impl.recordstore.EnterpriseTieredRecordStore;
import com.hazelcast.map.impl.recordstore.RecordStore;
import com.hazelcast.spi.impl.NodeEngine;
import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The map service context of a member with the tiered store: one partition container per
 * partition, and a container per map with the configuration the member's configuration holds for
 * it. The record stores of maps with the tiered store enabled keep their entries in the tiered
 * store.
 */
public class EnterpriseMapServiceContext implements MapServiceContext {

    /**
     * Makes every map keep member-wide indexes, and so makes all tiered stores of the member share
     * one epoch.
     */
    public static final HazelcastProperty FORCIBLY_ENABLE_GLOBAL_INDEX =
            new HazelcastProperty("hazelcast.tiered.store.global.index.forcibly.enabled", false);

    private static final ILogger LOGGER = Logger.getLogger(EnterpriseMapServiceContext.class);

    private final Node node;
    private final EnterpriseSerializationService serializationService;
    private final boolean forciblyEnabledGlobalIndex;
    private final EnterprisePartitionContainer[] partitionContainers;
    private final ConcurrentMap<String, EnterpriseMapContainer> mapContainers = new ConcurrentHashMap<>();

    /**
     * @param serializationService turns keys and values into the data the records hold; its memory
     *                             manager gives the native memory of the indexes
     */
    public EnterpriseMapServiceContext(Node node, EnterpriseSerializationService serializationService) {
        this.node = node;
        this.serializationService = serializationService;
        HazelcastProperties properties = node.getProperties();
        // Read once here; a later change to the property is not seen by this context.
        this.forciblyEnabledGlobalIndex = properties.getBoolean(FORCIBLY_ENABLE_GLOBAL_INDEX);
        // The partition count is fixed for the member, so all partition containers are made up
        // front and never added later.
        int partitionCount = node.getNodeEngine().getPartitionService().getPartitionCount();
        this.partitionContainers = new EnterprisePartitionContainer[partitionCount];
        for (int i = 0; i < partitionCount; i++) {
            partitionContainers[i] = new EnterprisePartitionContainer(this, i, properties);
        }
    }

    @Override
    public NodeEngine getNodeEngine() {
        return node.getNodeEngine();
    }

    @Override
    public EnterprisePartitionContainer getPartitionContainer(int partitionId) {
        // No range check: an id outside 0..partitionCount-1 throws ArrayIndexOutOfBoundsException.
        return partitionContainers[partitionId];
    }

    @Override
    public EnterpriseMapContainer getMapContainer(String mapName) {
        // computeIfAbsent makes one container per name even under concurrent calls, so every
        // caller sees the same one.
        return mapContainers.computeIfAbsent(mapName, name -> new EnterpriseMapContainer(name, node.getConfig(), this));
    }

    /**
     * @throws UnsupportedOperationException if the map does not have the tiered store enabled: the
     *                                       host's other record stores are not part of this build
     */
    @Override
    public RecordStore createRecordStore(MapContainer mapContainer, int partitionId) {
        // Checked before anything is created, so a non-tiered map gets no half-made store.
        if (!mapContainer.getMapConfig().getTieredStoreConfig().isEnabled()) {
            throw new UnsupportedOperationException("Map '" + mapContainer.getName()
                    + "' does not have the tiered store enabled; only tiered maps have record stores here");
        }
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("Creating the record store of map '" + mapContainer.getName() + "' in partition " + partitionId);
        }
        TieredStoreServiceImpl tieredStoreService = node.getNodeEngine().getService(TieredStoreService.SERVICE_NAME);
        // The cast holds because getMapContainer only ever creates EnterpriseMapContainer
        // instances.
        return new EnterpriseTieredRecordStore((EnterpriseMapContainer) mapContainer, partitionId, tieredStoreService,
                serializationService);
    }

    @Override
    public boolean isForciblyEnabledGlobalIndex() {
        return forciblyEnabledGlobalIndex;
    }

    /**
     * Destroys the record stores of all partitions and frees what their partitions shared; called
     * before the tiered store service shuts down.
     */
    public void shutdown() {
        // Partitions are destroyed before the map containers are dropped, as their record stores
        // still refer to the containers.
        for (EnterprisePartitionContainer partitionContainer : partitionContainers) {
            partitionContainer.destroy();
        }
        mapContainers.clear();
    }
}

package com.hazelcast.internal.tstore.service;

import com.hazelcast.config.IndexConfig;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.compaction.CompactionManager;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.map.impl.MapContainer;
import com.hazelcast.spi.impl.NodeEngine;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * The member's service of the tiered store: it creates the hybrid logs of its users on the
 * devices of the member's configuration, and owns what the logs of one device share (the I/O
 * threads, the compaction manager, the compaction figures and the directory lock).
 */
public interface TieredStoreService {

    /**
     * The name the service is registered under with the node engine.
     */
    String SERVICE_NAME = "hz:ee:tieredStoreServiceImpl";

    /**
     * @return the compaction manager of the device, or {@code null} if no log was created on the
     * device yet
     */
    CompactionManager getOrNullCompactionManager(String deviceName);

    /**
     * @return the epoch shared by all the logs of the member; only in the forced global epoch mode
     */
    @Nonnull
    Epoch globalEpoch();

    /**
     * Creates the hybrid log of the user's data in one partition, on the device of the map's disk
     * tier.
     */
    @Nonnull
    HybridLog createHybridLog(TieredStoreUser user, MapContainer mapContainer, int partitionId);

    /**
     * Creates the hybrid log of a member-wide index of the map.
     *
     * @param tag tells apart the logs of one index
     */
    @Nonnull
    HybridLog createGlobalIndexHybridLog(TieredStoreUser user, MapContainer mapContainer, IndexConfig indexConfig,
                                         String tag);

    /**
     * Creates the hybrid log of an index of the map in one partition.
     *
     * @param tag tells apart the logs of one index
     */
    @Nonnull
    HybridLog createPartitionedIndexHybridLog(TieredStoreUser user, MapContainer mapContainer, IndexConfig indexConfig,
                                              int partitionId, String tag);

    /**
     * Called once the node engine and the map service are up, before the first log is created.
     */
    void init(NodeEngine nodeEngine, Properties properties);

    /**
     * Releases the device directories so that the next logs lock them again, e.g. when the member
     * rejoins the cluster.
     */
    void reset();

    /**
     * Stops the I/O threads and compaction managers and removes this member's device directories.
     */
    void shutdown(boolean terminate);
}

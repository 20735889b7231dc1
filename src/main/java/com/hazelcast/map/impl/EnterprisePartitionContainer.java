package com.hazelcast.map.impl;

import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.device.HybridLogFileHandlePool;
import com.hazelcast.internal.tstore.device.HybridLogFileHandlePoolImpl;
import com.hazelcast.internal.tstore.service.TieredStoreService;
import com.hazelcast.internal.tstore.service.impl.TieredStoreServiceImpl;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.map.impl.recordstore.EnterpriseTieredRecordStore;
import com.hazelcast.map.impl.recordstore.RecordStore;
import com.hazelcast.spi.properties.HazelcastProperties;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The partition container of a member with the tiered store. Besides the record stores, it holds
 * what the tiered stores of the partition share: the handle pool of each map's segment files, and
 * the epoch of the partition, unless the member uses one global epoch.
 */
public class EnterprisePartitionContainer extends PartitionContainer {

    private static final ILogger LOGGER = Logger.getLogger(EnterprisePartitionContainer.class);

    private final HazelcastProperties properties;
    /**
     * One pool per name, created on first use and closed only by destroy.
     */
    private final ConcurrentMap<String, HybridLogFileHandlePool> handlePools = new ConcurrentHashMap<>();

    /**
     * Volatile for the double-checked creation below: a thread that reads it non-null also sees
     * the created epoch.
     */
    private volatile Epoch localEpoch;

    public EnterprisePartitionContainer(MapServiceContext mapServiceContext, int partitionId,
                                        HazelcastProperties properties) {
        super(mapServiceContext, partitionId);
        this.properties = properties;
    }

    /**
     * @return the pool of open segment files of the named user's logs in this partition
     */
    public HybridLogFileHandlePool getOrCreateHandlePool(String name) {
        // computeIfAbsent gives every caller of one name the same pool, even under races.
        return handlePools.computeIfAbsent(name, n -> new HybridLogFileHandlePoolImpl(properties));
    }

    /**
     * @return the epoch of this partition, shared by the logs of all its maps; created by the
     * tiered store service on first use
     */
    public Epoch getOrCreateLocalEpoch(MapContainer mapContainer) {
        // Read once into a local, so the fast path costs a single volatile read.
        Epoch epoch = localEpoch;
        if (epoch != null) {
            return epoch;
        }
        synchronized (this) {
            // Checked again under the lock, as another thread may have created the epoch in
            // between; without it two epochs could be made.
            if (localEpoch == null) {
                TieredStoreServiceImpl tieredStoreService = mapContainer.getMapServiceContext().getNodeEngine()
                        .getService(TieredStoreService.SERVICE_NAME);
                localEpoch = tieredStoreService.createEpoch();
                if (LOGGER.isFineEnabled()) {
                    LOGGER.fine("Created the epoch of partition " + partitionId);
                }
            }
            return localEpoch;
        }
    }

    /**
     * Destroys the tiered record stores of the partition, then closes the handle pools and frees
     * the epoch. Nothing may operate on the partition any more.
     */
    public void destroy() {
        // The stores go first, because they still use the handle pools and the epoch closed below.
        for (RecordStore recordStore : maps.values()) {
            if (recordStore instanceof EnterpriseTieredRecordStore) {
                ((EnterpriseTieredRecordStore) recordStore).destroy();
            }
        }
        maps.clear();
        // Pools are closed before the map is cleared, so a pool created meanwhile would not be
        // closed.
        handlePools.values().forEach(HybridLogFileHandlePool::close);
        handlePools.clear();
        // The lock keeps the close from racing with getOrCreateLocalEpoch; a later call creates a
        // new epoch.
        synchronized (this) {
            if (localEpoch != null) {
                localEpoch.close();
                localEpoch = null;
            }
        }
    }
}

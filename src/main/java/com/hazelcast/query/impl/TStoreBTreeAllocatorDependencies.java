/*
 * Adapts one map's tiered-store partitions for a B+tree allocator, exposing partition lookup, each
 * partition's state, index and record values, plus shared compaction manager and properties. The
 * per-partition methods all resolve the partition container, fetch this map's record store by
 * cached name, cast it to the tiered record store and read from it. Record values come from memory
 * when their logical address is still in the in-memory hybrid log, otherwise from the device
 * through a per-thread buffer.
 */
package com.hazelcast.query.impl;

import com.hazelcast.internal.bplustree.TStoreBTreeAllocator;
import com.hazelcast.internal.hidensity.impl.TieredStoreRecordProcessor;
import com.hazelcast.internal.partition.InternalPartitionService;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.tstore.State;
import com.hazelcast.internal.tstore.compaction.CompactionManager;
import com.hazelcast.internal.util.collection.PartitionIdSet;
import com.hazelcast.map.impl.EnterpriseMapServiceContext;
import com.hazelcast.map.impl.MapContainer;
import com.hazelcast.map.impl.PartitionContainer;
import com.hazelcast.map.impl.record.TieredStoreRecord;
import com.hazelcast.map.impl.recordstore.EnterpriseTieredRecordStore;
import com.hazelcast.spi.properties.HazelcastProperties;

class TStoreBTreeAllocatorDependencies
        implements TStoreBTreeAllocator.Dependencies {

    // Per-thread heap buffer used when reading record values from the device.
    private static final ThreadLocal<byte[]> BUFFER
            = ThreadLocal.withInitial(TStoreBTreeAllocatorDependencies::newBuffer);
    // Size of the per-thread buffer
    private static final int BUFFER_SIZE = 4096;

    private final EnterpriseMapServiceContext mapServiceContext;
    private final InternalPartitionService partitionService;
    private final String mapName;
    private final MapContainer mapContainer;
    private final CompactionManager compactionManager;
    private final HazelcastProperties properties;

    TStoreBTreeAllocatorDependencies(InternalPartitionService partitionService,
                                     EnterpriseMapServiceContext mapServiceContext, MapContainer mapContainer,
                                     CompactionManager compactionManager, HazelcastProperties properties) {
        this.partitionService = partitionService;
        this.mapServiceContext = mapServiceContext;
        this.mapContainer = mapContainer;
        // Cached once so every per-partition lookup selects this map's record store by the same
        // name.
        this.mapName = mapContainer.getName();
        this.compactionManager = compactionManager;
        this.properties = properties;
    }

    @Override
    public int getPartition(Data key) {
        return partitionService.getPartitionId(key);
    }

    @Override
    public State getState(int partitionId) {
        PartitionContainer partitionContainer = mapServiceContext.getPartitionContainer(partitionId);
        // The cast requires this map's record store in the partition to be a tiered one; any other
        // kind throws ClassCastException.
        EnterpriseTieredRecordStore recordStore =
                (EnterpriseTieredRecordStore) partitionContainer.getRecordStore(mapName);
        return recordStore.getState();
    }

    @Override
    public com.hazelcast.internal.tstore.index.Index getIndex(int partitionId) {
        PartitionContainer partitionContainer = mapServiceContext.getPartitionContainer(partitionId);
        EnterpriseTieredRecordStore recordStore =
                (EnterpriseTieredRecordStore) partitionContainer.getRecordStore(mapName);
        return recordStore.getIndex();
    }

    @Override
    public Data getRecordValue(int partitionId, Data key, long recordLogicalAddress) {
        PartitionContainer partitionContainer = mapServiceContext.getPartitionContainer(partitionId);
        EnterpriseTieredRecordStore recordStore =
                (EnterpriseTieredRecordStore) partitionContainer.getRecordStore(mapName);
        TieredStoreRecordProcessor recordProcessor = recordStore.getRecordProcessor();
        // The hybrid log decides by logical address whether the record is still in memory; for
        // example an address already moved to the device skips this branch and is read with the
        // thread's buffer below.
        if (recordProcessor.getHybridLog().isInMemory(recordLogicalAddress)) {
            TieredStoreRecord readRecord = recordProcessor.readRecordForReadOnly(recordLogicalAddress,
                    TieredStoreRecordProcessor.NOP_REMAPPER);
            // A read-only in-memory read is expected never to yield the retry marker; this is
            // checked only when assertions are enabled.
            assert readRecord != com.hazelcast.internal.tstore.index.Index.RETRY_RECORD;
            return readRecord.getValue();
        }
        // The same array is reused by every device read on this thread, and the key is passed
        // along with it to the read.
        byte[] buf = BUFFER.get();
        return recordProcessor.readRecordValueFromDevice(recordLogicalAddress, key, buf);
    }

    @Override
    public PartitionIdSet newPartitionIdSet() {
        // Sized to the partition count so any valid partition id can be added.
        int partitionCount = partitionService.getPartitionCount();
        return new PartitionIdSet(partitionCount);
    }

    @Override
    public CompactionManager getCompactionManager() {
        return compactionManager;
    }

    @Override
    public HazelcastProperties getProperties() {
        return properties;
    }

    @Override
    public boolean shouldUseGlobalIndex() {
        // Delegated to the map container, so it reflects that container's setting at call time.
        return mapContainer.shouldUseGlobalIndex();
    }

    private static byte[] newBuffer() {
        return new byte[BUFFER_SIZE];
    }


}

package com.hazelcast.internal.bplustree;

import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.tstore.State;
import com.hazelcast.internal.tstore.compaction.CompactionManager;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.internal.util.collection.PartitionIdSet;
import com.hazelcast.spi.properties.HazelcastProperties;

/**
 * Allocator of the nodes of the B+tree of a tiered map's index. The entries the tree points to
 * live in the map's partitions; the allocator reaches them through its {@link Dependencies}.
 */
public final class TStoreBTreeAllocator {

    /**
     * Never instantiated. The class serves only to hold the Dependencies interface, through which
     * the tree reaches the indexed map.
     */
    private TStoreBTreeAllocator() {
    }

    /**
     * What the allocator needs of the indexed map.
     */
    public interface Dependencies {

        /**
         * @return the partition the key belongs to
         */
        int getPartition(Data key);

        /**
         * @return the state of the threads operating on the map's index in the partition
         */
        State getState(int partitionId);

        /**
         * @return the map's index of the entries in the partition
         */
        Index getIndex(int partitionId);

        /**
         * @return the value of the key's record at the logical address in the partition's hybrid
         * log, read from memory or from the device
         */
        Data getRecordValue(int partitionId, Data key, long recordLogicalAddress);

        /**
         * @return an empty set able to hold every partition id of the cluster
         */
        PartitionIdSet newPartitionIdSet();

        /**
         * @return the compaction manager of the device of the tree's hybrid log
         */
        CompactionManager getCompactionManager();

        HazelcastProperties getProperties();

        /**
         * @return whether the tree is member-wide rather than one per partition
         */
        boolean shouldUseGlobalIndex();
    }
}

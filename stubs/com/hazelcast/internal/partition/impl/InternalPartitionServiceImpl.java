// Stand-in for the hosting platform's partition service (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.partition.impl;

import com.hazelcast.internal.partition.InternalPartitionService;
import com.hazelcast.internal.serialization.Data;

/**
 * The partitions of the cluster; a key belongs to the partition its hash picks.
 */
public class InternalPartitionServiceImpl implements InternalPartitionService {

    private final InternalPartitionImpl[] partitions;

    public InternalPartitionServiceImpl(int partitionCount) {
        partitions = new InternalPartitionImpl[partitionCount];
        for (int i = 0; i < partitionCount; i++) {
            partitions[i] = new InternalPartitionImpl();
        }
    }

    @Override
    public InternalPartitionImpl getPartition(int partitionId) {
        return partitions[partitionId];
    }

    @Override
    public int getPartitionCount() {
        return partitions.length;
    }

    /**
     * @return the key's 64-bit hash modulo the partition count
     */
    @Override
    public int getPartitionId(Data key) {
        // This stub uses hash64; the platform maps the key's 32-bit partition hash to an index.
        return (int) Math.floorMod(key.hash64(), (long) partitions.length);
    }
}

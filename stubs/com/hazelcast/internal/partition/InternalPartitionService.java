// Stand-in for the hosting platform's partition service (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.partition;

import com.hazelcast.internal.serialization.Data;

/**
 * Knows the partitions of the cluster.
 */
public interface InternalPartitionService {

    InternalPartition getPartition(int partitionId);

    int getPartitionCount();

    /**
     * @return the partition the key belongs to
     */
    int getPartitionId(Data key);
}

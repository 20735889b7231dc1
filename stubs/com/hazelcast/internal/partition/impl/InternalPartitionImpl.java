// Stand-in for the hosting platform's partition (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.partition.impl;

import com.hazelcast.internal.partition.InternalPartition;

/**
 * One partition and whether it is being migrated.
 */
public class InternalPartitionImpl implements InternalPartition {

    private final int partitionId;
    private volatile boolean migrating;

    public InternalPartitionImpl(int partitionId) {
        this.partitionId = partitionId;
    }

    public int getPartitionId() {
        return partitionId;
    }

    @Override
    public boolean isMigrating() {
        return migrating;
    }

    public void setMigrating(boolean migrating) {
        this.migrating = migrating;
    }
}

// Stand-in for the hosting platform's partition (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.partition.impl;

import com.hazelcast.internal.partition.InternalPartition;

/**
 * One partition and whether it is being migrated.
 */
public class InternalPartitionImpl implements InternalPartition {

    /**
     * Nothing sets this flag in this stub, so partitions never report migrating, unlike the
     * platform's partitions during a migration.
     */
    private volatile boolean migrating;

    @Override
    public boolean isMigrating() {
        return migrating;
    }
}

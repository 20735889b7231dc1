// Stand-in for the hosting platform's partition (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.partition;

/**
 * One partition of the cluster.
 */
public interface InternalPartition {

    /**
     * @return whether the partition is being migrated to another member
     */
    boolean isMigrating();
}

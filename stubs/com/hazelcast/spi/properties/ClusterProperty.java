// Stand-in for the hosting platform's cluster properties (not part of the tiered store); only the members this code calls.
package com.hazelcast.spi.properties;

/**
 * Properties of the member.
 */
public final class ClusterProperty {

    /**
     * The number of partitions of the cluster.
     */
    public static final HazelcastProperty PARTITION_COUNT = new HazelcastProperty("hazelcast.partition.count", 271);

    /**
     * The page size of the tiered store's hybrid logs, in megabytes.
     */
    public static final HazelcastProperty TIERED_STORE_HYBRID_LOG_PAGE_SIZE_IN_MEGABYTES =
            new HazelcastProperty("hazelcast.tiered.store.hybrid.log.page.size.in.megabytes", 1);

    private ClusterProperty() {
    }
}

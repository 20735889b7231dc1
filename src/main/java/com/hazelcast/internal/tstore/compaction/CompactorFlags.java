package com.hazelcast.internal.tstore.compaction;

import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

/**
 * Which compactors run, read once from the properties.
 * <p>
 * With the partition compactor enabled, the segments of a map's partition are compacted by the
 * partition's own steps; otherwise a segment with enough garbage is handed to the
 * {@link CompactionManager} of its device for incremental compaction.
 */
public final class CompactorFlags {

    /**
     * Both default to true, which leaves incremental compaction off. Disabling this turns off both
     * kinds.
     */
    public static final HazelcastProperty COMPACTORS_ENABLED =
            new HazelcastProperty("hazelcast.tiered.store.compactors.enabled", true);
    /**
     * Has an effect only while compactors are enabled.
     */
    public static final HazelcastProperty PARTITION_COMPACTOR_ENABLED =
            new HazelcastProperty("hazelcast.tiered.store.partition.compactor.enabled", true);

    private final boolean compactorsEnabled;
    private final boolean partitionCompactorEnabled;

    /**
     * Read once, so later changes to the properties do not affect an existing instance.
     */
    public CompactorFlags(HazelcastProperties properties) {
        this.compactorsEnabled = properties.getBoolean(COMPACTORS_ENABLED);
        this.partitionCompactorEnabled = properties.getBoolean(PARTITION_COMPACTOR_ENABLED);
    }

    public boolean isCompactorsEnabled() {
        return compactorsEnabled;
    }

    public boolean isPartitionCompactorEnabled() {
        return partitionCompactorEnabled;
    }
}

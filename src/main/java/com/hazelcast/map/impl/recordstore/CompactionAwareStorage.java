package com.hazelcast.map.impl.recordstore;

import com.hazelcast.internal.tstore.compaction.LogBasedCompactor;
import com.hazelcast.map.impl.record.TieredStoreRecord;

import javax.annotation.Nullable;

/**
 * A storage whose segments on the device are compacted by a partition compactor, one segment at
 * a time, in slices run on the partition thread. The storage holds the compactor of the segment
 * in progress between the slices.
 */
public interface CompactionAwareStorage {

    /**
     * @return the compactor of the segment in progress, or {@code null} if none is
     */
    @Nullable
    LogBasedCompactor<TieredStoreRecord> getPartitionCompactorOrNull();

    /**
     * @param compactor the compactor of the segment in progress, {@code null} once it is done
     */
    void setPartitionCompactor(@Nullable LogBasedCompactor<TieredStoreRecord> compactor);

    /**
     * @param segmentNo the segment to compact
     * @return a new compactor of the segment, registered with the device
     */
    LogBasedCompactor<TieredStoreRecord> newPartitionCompactor(int segmentNo);
}

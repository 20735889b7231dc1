package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.internal.tstore.compaction.CompactionStats;
import com.hazelcast.internal.tstore.device.DeviceMetrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the bytes the segment files of one device take. Every change is also added to the used
 * capacity of the device config the compaction stats keep.
 */
public class LocalStorageDeviceMetrics implements DeviceMetrics {

    /**
     * Grows with writes that extend a file and shrinks by the size of each deleted file.
     */
    private final AtomicLong deviceUsageInBytes = new AtomicLong();
    private final CompactionStats compactionStats;

    LocalStorageDeviceMetrics(CompactionStats compactionStats) {
        this.compactionStats = compactionStats;
    }

    @Override
    public long getDeviceUsageInBytes() {
        return deviceUsageInBytes.get();
    }

    /**
     * @param fileGrowthInBytes the bytes a write added to its segment file
     */
    void onWrite(long fileGrowthInBytes) {
        // A write within the current file length adds nothing, so a zero or negative growth
        // changes neither count.
        if (fileGrowthInBytes > 0) {
            update(fileGrowthInBytes);
        }
    }

    /**
     * @param fileSize the size of a deleted segment file
     */
    void onTruncate(long fileSize) {
        // The whole file size is taken off both counts, because the file goes as a whole.
        update(-fileSize);
    }

    private void update(long delta) {
        deviceUsageInBytes.addAndGet(delta);
        // The used capacity in the compaction stats is the figure that WriteOperation checks
        // capacity against.
        compactionStats.updateUsedDeviceCapacityInBytes(delta);
    }
}

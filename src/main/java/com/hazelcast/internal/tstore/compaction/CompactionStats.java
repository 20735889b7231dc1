package com.hazelcast.internal.tstore.compaction;

import com.hazelcast.internal.tstore.device.local.LocalStorageDevice;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.memory.MemoryUnit;
import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Figures shared by all the local devices of one device config: the capacity and how much of it
 * the segment files use, how many segments are on the device and which devices are registered.
 * Also decides whether a segment with enough garbage goes to the {@link CompactionManager} of the
 * device config.
 */
public class CompactionStats {

    /**
     * The size of a segment file, in megabytes. A multiple of the hybrid log's page size, so a
     * page never spans two files.
     */
    public static final HazelcastProperty LOG_FILE_SIZE_IN_MB =
            new HazelcastProperty("hazelcast.tiered.store.log.file.size.in.mb", 64);

    private static final ILogger LOGGER = Logger.getLogger(CompactionStats.class);

    private final CompactionManager compactionManager;
    private final long deviceCapacityInBytes;
    /**
     * Example: the default 64 MB gives 67,108,864 bytes.
     */
    private final long maxLogFileSizeInBytes;
    private final CompactorFlags compactorFlags;
    private final Set<LocalStorageDevice> devices;
    /**
     * The running sum of the deltas passed in. It is not checked against deviceCapacityInBytes
     * here.
     */
    private final AtomicLong usedDeviceCapacityInBytes = new AtomicLong();
    private final AtomicLong currentOnDeviceSegmentCount = new AtomicLong();

    public CompactionStats(CompactionManager compactionManager, long deviceCapacityInBytes, int partitionCount,
                           HazelcastProperties properties) {
        this.compactionManager = compactionManager;
        this.deviceCapacityInBytes = deviceCapacityInBytes;
        this.maxLogFileSizeInBytes = MemoryUnit.MEGABYTES.toBytes(properties.getInteger(LOG_FILE_SIZE_IN_MB));
        this.compactorFlags = new CompactorFlags(properties);
        // at least one device per partition for every user of the device config
        this.devices = ConcurrentHashMap.newKeySet(partitionCount);
    }

    public long getMaxLogFileSizeInBytes() {
        return maxLogFileSizeInBytes;
    }

    public CompactorFlags getCompactorFlags() {
        return compactorFlags;
    }

    /**
     * A device starts with its first segment, which it does not report through
     * {@link #onNewSegment()}; so registering counts that segment.
     */
    public void registerDevice(LocalStorageDevice device) {
        // Set.add is false for a device already registered, so registering twice does not count
        // its first segment twice.
        if (devices.add(device)) {
            currentOnDeviceSegmentCount.incrementAndGet();
        }
    }

    /**
     * The segments the device still tracks leave the count, and at least its first one, counted
     * on registration even when it was never written.
     */
    public void deregisterDevice(LocalStorageDevice device) {
        if (devices.remove(device)) {
            // Example: a device tracking 3 segments subtracts 3. One reporting 0 segments still
            // subtracts the 1 added when it registered.
            currentOnDeviceSegmentCount.addAndGet(-Math.max(1, device.getSegmentCount()));
        }
    }

    public void onNewSegment() {
        currentOnDeviceSegmentCount.incrementAndGet();
    }

    /**
     * Called once a compacted segment is deleted from its device.
     */
    public void decrementCurrentOnDeviceSegmentCount() {
        // Not bounded below here. Each call must match a segment that was counted.
        currentOnDeviceSegmentCount.decrementAndGet();
    }

    public long getCurrentOnDeviceSegmentCount() {
        return currentOnDeviceSegmentCount.get();
    }

    /**
     * @param deltaInBytes the growth (positive) or shrinkage (negative) of the segment files
     */
    public void updateUsedDeviceCapacityInBytes(long deltaInBytes) {
        usedDeviceCapacityInBytes.addAndGet(deltaInBytes);
    }

    public long getUsedDeviceCapacityInBytes() {
        return usedDeviceCapacityInBytes.get();
    }

    public long getDeviceCapacityInBytes() {
        return deviceCapacityInBytes;
    }

    /**
     * Segments are handed to the compaction manager only when compactors are enabled and the
     * partition compactor, which compacts them otherwise, is off.
     */
    public boolean canTryIncrementalCompaction() {
        // With both properties at their default of true, this is false, so incremental compaction
        // is off by default.
        return compactorFlags.isCompactorsEnabled() && !compactorFlags.isPartitionCompactorEnabled();
    }

    /**
     * Queues the segment for compaction by the compactor registered for the user and partition.
     */
    public void doIncrementalCompaction(TStoreUserId uid, int partitionId, int segmentNo) {
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("Queueing segment " + segmentNo + " of " + uid + " in partition " + partitionId
                    + " for compaction");
        }
        // Silently ignored once the manager is terminated.
        compactionManager.compact(uid, partitionId, segmentNo);
    }
}

package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.internal.tstore.Invariants;
import com.hazelcast.internal.tstore.compaction.CompactorFlags;
import com.hazelcast.logging.ILogger;
import com.hazelcast.memory.MemoryUnit;
import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.function.Predicate;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Tracks per-file garbage and hands out the file with the most garbage for compaction. A file's
 * garbage counts toward the total only while it is marked compactable.
 */
@ThreadSafe
final class CompactorFileQueue {

    /**
     * Lets the volatile total be updated atomically from several threads without boxing it in an
     * AtomicLong.
     */
    static final AtomicLongFieldUpdater<CompactorFileQueue> TOTAL_GARBAGE_IN_BYTES =
            AtomicLongFieldUpdater.newUpdater(CompactorFileQueue.class, "totalGarbageInBytes");

    private final long gcThresholdInBytes;
    private final long maxLogFileSizeInBytes;
    private final ILogger logger;
    private final Predicate<Integer> isSegmentOnDevice;
    private final CompactorFlags compactorFlags;

    private final ConcurrentMap<Integer, Garbage> garbageByFileNo;
    private volatile long totalGarbageInBytes;

    CompactorFileQueue(long maxLogFileSizeInBytes, Predicate<Integer> isSegmentOnDevice,
                       CompactorFlags compactorFlags, HazelcastProperties properties, ILogger logger) {
        this.logger = logger;
        this.compactorFlags = compactorFlags;
        this.isSegmentOnDevice = isSegmentOnDevice;
        this.garbageByFileNo = new ConcurrentHashMap<>();
        this.maxLogFileSizeInBytes = maxLogFileSizeInBytes;
        // The threshold is read in megabytes and defaults to one log file's size.
        // MEGABYTES-to-bytes then rounds it down to whole megabytes, so a 3.5 MB file size gives a
        // 3 MB threshold.
        this.gcThresholdInBytes =
                MemoryUnit.MEGABYTES.toBytes(
                        properties.getLong(new HazelcastProperty(
                                "hazelcast.tiered.store.partition.compactor.gc.threshold.per.map.partition.in.mb",
                                Long.valueOf(MemoryUnit.BYTES.toMegaBytes(maxLogFileSizeInBytes))))
                );
    }

    public long getTotalGarbageInBytes() {
        return totalGarbageInBytes;
    }

    public ConcurrentMap<Integer, Garbage> getGarbageByFileNo() {
        return garbageByFileNo;
    }

    void addToTotalGarbage(long amount) {
        TOTAL_GARBAGE_IN_BYTES.addAndGet(this, amount);
        // Checked after the update, so a negative total is caught only once it has already been
        // stored.
        Invariants.nonNegative(totalGarbageInBytes);
    }

    /**
     * Queues an log file no for incremental compaction
     *
     * @param fileNo queued file no
     */
    void add(int fileNo) {
        // Garbage may be reported before the file is queued. Adding the file's accumulated amount
        // here moves that earlier garbage into the total. Calling this twice for the same file
        // would count the amount twice.
        garbageByFileNo.compute(fileNo, (file, currentGarbage) -> {
            currentGarbage = (currentGarbage == null) ? new Garbage(true) : currentGarbage;
            currentGarbage.canBeCompacted = true;
            addToTotalGarbage(currentGarbage.amount);
            return currentGarbage;
        });
    }

    /**
     * Increases the known amount of garbage in an log file. When the garbage amount crosses
     * predefined threshold, the file becomes eligible for incremental compaction.
     *
     * @param fileNo           log file no
     * @param newGarbageInBytes the amount of additional garbage (in bytes)
     * @return {@code true} if a file has crossed the garbage threshold and is ready for compaction
     */
    boolean increaseFilesGarbage(int fileNo, long newGarbageInBytes) {
        // New entries start as not compactable, so garbage reported for a file that has not been
        // queued yet stays out of the total until add is called.
        Garbage garbage = garbageByFileNo.compute(fileNo, (file, currentGarbage) -> {
            currentGarbage = (currentGarbage == null) ? new Garbage(false) : currentGarbage;
            long currentGarbageInBytes = currentGarbage.amount;
            long nextGarbageInBytes = currentGarbageInBytes + newGarbageInBytes;
            // Overflow saturates at Long.MAX_VALUE. The total still receives the raw increment, so
            // the total and the per-file amount can drift apart at that point.
            nextGarbageInBytes = nextGarbageInBytes < 0 ? Long.MAX_VALUE : nextGarbageInBytes;
            currentGarbage.amount = nextGarbageInBytes;
            if (currentGarbage.canBeCompacted) {
                addToTotalGarbage(newGarbageInBytes);
            }
            return currentGarbage;
        });
        // A file is ready once at least half of it is garbage; for example, 32 MB of garbage in a
        // 64 MB file.
        return garbage.canBeCompacted && (garbage.amount >= (maxLogFileSizeInBytes / 2));
    }

    /**
     * @return file to compact, or {@code null} if nothing can be compacted now
     */
    Integer poll() {
        return pollOrPeek(true);
    }

    /**
     * @return file to compact, or {@code null} if nothing can be compacted now
     */
    Integer peek() {
        return pollOrPeek(false);
    }

    private Integer pollOrPeek(boolean poll) {
        Invariants.nonNegative(totalGarbageInBytes);
        if (garbageByFileNo.isEmpty()) {
            return null;
        }
        // Candidates must be fully evicted from memory, queued and not already being compacted.
        // The comparator puts the most garbage first, so min picks the file with the most garbage,
        // and ties go to the lower file number.
        Optional<Map.Entry<Integer, Garbage>> first = garbageByFileNo.entrySet().stream()
                .filter(entry -> isSegmentOnDevice.test(entry.getKey()))
                .filter(entry -> {
                    Garbage garbage = entry.getValue();
                    return garbage.canBeCompacted && !garbage.nowCompacting;
                })
                .min(CompactorFileQueue::sortFilesByGarbageDesc);

        if (logger.isFinestEnabled()) {
            logger.finest("Dump of garbage file registry=" + garbageByFileNo);
        }

        if (first.isEmpty()) {
            return null;
        }
        Map.Entry<Integer, Garbage> entry = first.get();
        int segmentNo = entry.getKey();
        Garbage chosen = entry.getValue();
        // With the partition compactor enabled, the entry stays in the map, marked in progress,
        // until onSegmentCompacted removes it. Otherwise it is removed, and its garbage leaves the
        // total right away; only the thread that removes the very entry it chose hands the segment
        // out, and a thread that lost it to another poller or to a new entry chooses again.
        if (poll) {
            if (compactorFlags.isPartitionCompactorEnabled()) {
                Garbage existingGarbage = garbageByFileNo.computeIfPresent(segmentNo, (segment, garbage) -> {
                    garbage.nowCompacting = true;
                    return garbage;
                });
                assert existingGarbage != null;
            } else if (garbageByFileNo.remove(segmentNo, chosen)) {
                addToTotalGarbage(-chosen.amount);
            } else {
                return pollOrPeek(true);
            }
        }
        return segmentNo;
    }

    /**
     * Should only be called with the segmentNo that was taken
     * via {@link #poll()}
     */
    public void onSegmentCompacted(int fileNo) {
        // In the other mode the entry was already removed in poll, so there is nothing to release
        // here.
        if (!compactorFlags.isPartitionCompactorEnabled()) {
            return;
        }

        Garbage removed = garbageByFileNo.remove(fileNo);
        assert removed != null && removed.nowCompacting && removed.canBeCompacted;
        addToTotalGarbage(-removed.amount);
    }

    public boolean exceededGCThreshold() {
        return totalGarbageInBytes > gcThresholdInBytes;
    }

    private static int sortFilesByGarbageDesc(Map.Entry<Integer, Garbage> file1, Map.Entry<Integer, Garbage> file2) {
        // descending sort
        int garbageComparisonResult = Long.compare(file1.getValue().amount, file2.getValue().amount);
        if (garbageComparisonResult == 0) {
            return Integer.compare(file1.getKey(), file2.getKey());
        }

        // Negated so that larger garbage amounts sort first.
        return -garbageComparisonResult;
    }

    @Override
    public String toString() {
        return "CompactorFileQueue{" + "gcThresholdInBytes=" + gcThresholdInBytes
                + ", maxLogFileSizeInBytes=" + maxLogFileSizeInBytes
                + ", garbageByFileNo=" + garbageByFileNo
                + ", totalGarbageInBytes=" + totalGarbageInBytes
                + '}';
    }

    /**
     * Mutated only inside map compute calls, which keeps each file's updates serialized.
     */
    public static final class Garbage {
        long amount;
        boolean nowCompacting;
        boolean canBeCompacted;

        private Garbage(boolean canBeCompacted) {
            this.canBeCompacted = canBeCompacted;
        }

        @Override
        public String toString() {
            return "Garbage{"
                    + "amount=" + amount
                    + ", nowCompacting=" + nowCompacting
                    + ", canBeCompacted=" + canBeCompacted
                    + '}';
        }
    }
}

/*
 * Incrementally compacts one on-device segment of a b+tree HybridLog. The constructor fixes a
 * bounded iterator over that segment, and compact() is then called repeatedly; each call drains
 * records until the compactor leaves the running state, the timeout expires or the segment is
 * exhausted. For each record, compact() takes an exclusive lock through Dependencies on the
 * record's stable address and checks reachability. A reachable record is moved by
 * readRecordForUpdate, retrying while the log returns the retry sentinel. Once the iterator runs
 * out, the same call closes it, truncates the segment, notifies the device and reports the finish;
 * isDone() then becomes true.
 */
package com.hazelcast.internal.bplustree;

import com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry;
import com.hazelcast.internal.memory.MemoryAddressTranslator;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.compaction.CompactorMetrics;
import com.hazelcast.internal.tstore.compaction.IncrementalCompactor;
import com.hazelcast.internal.tstore.compaction.LogBasedCompactor;
import com.hazelcast.internal.tstore.device.local.LocalStorageDevice;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.hybridlog.HybridLogIteratorType;
import com.hazelcast.internal.tstore.hybridlog.InMemorySlotAccessor;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.hybridlog.impl.LogBasedHybridLogIterator;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.spi.properties.HazelcastProperties;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Compactor of a single segment of a b+tree HybridLog.
 * <p>
 * Iterates over the records of the segment. A record is kept only if the
 * stable address it refers to still points to the record's logical address;
 * in that case the record is rewritten and the stable address is updated
 * with the record's new logical address. All other records are dropped.
 * Once the whole segment is visited, the segment is truncated on the device.
 */
@NotThreadSafe
public class TStoreBTreeCompactor extends LogBasedCompactor<Void> implements IncrementalCompactor {
    /**
     * Sentinel -1, used as the raw retry status and as the unknown visited-records size.
     */
    private static final int UNINITIALIZED = -1;

    protected final Epoch epoch;
    protected final ILogger logger;
    protected final Dependencies dependencies;

    /**
     * Set by each compact(boolean) call from the epoch registration; valid only until that call
     * deregisters.
     */
    protected int threadIndex;

    private final HybridLogImpl log;
    private final SlotAccessor slotAccessor;
    private final LogBasedHybridLogIterator<AddressPair, AddressPair> logIterator;
    private final HybridLogBTreeCompactorMetrics metrics = new HybridLogBTreeCompactorMetrics();

    /**
     * Becomes false once the iterator is exhausted. It drives the completion steps in both finally
     * blocks of compact(boolean).
     */
    private boolean hasNext = true;
    /**
     * Ensures onCompactionStart runs on the first call only, not on every incremental call.
     */
    private boolean firstCompaction = true;

    public TStoreBTreeCompactor(int nodeSize, HybridLogImpl log, Epoch epoch,
                                Dependencies dependencies, int segmentNo, HazelcastProperties properties) {
        super(log, segmentNo, properties);

        this.log = log;
        this.epoch = epoch;
        this.dependencies = dependencies;
        this.logger = Logger.getLogger(getClass());

        // The bounded range runs from the segment's first entry up to and including its last
        // logical address.
        long fromLogicalAddress = log.firstEntry(segmentNo);
        // will not scan further than the last address of the segment
        long toLogicalAddressInclusive = device.segmentLastLogicalAddress(segmentNo);

        // One SlotAccessor is shared by the iterator and by readRecordForUpdate in compact(int,
        // AddressPair).
        this.slotAccessor = new SlotAccessor(nodeSize);

        this.logIterator = new LogBasedHybridLogIterator<>(
                log, fromLogicalAddress, toLogicalAddressInclusive,
                slotAccessor, HybridLogIteratorType.BOUNDED);

        // notify that the compaction is queued up
        onCompactionQueued();
    }

    @Override
    public void compact(boolean withTimeout) {
        Throwable throwable = null;
        long startCompactionNanos = System.nanoTime();

        if (firstCompaction) {
            firstCompaction = false;
            onCompactionStart();
        }

        try {
            // The thread stays registered on the epoch while it reads log memory. The inner
            // finally deregisters it even when a record fails.
            threadIndex = registerOnEpoch();

            try {
                assertCompactionDoesNotHappenInMemoryRegion();
                setLastVisitedRecordCount(0);
                int visitedRecordCounter = 0;
                long startNanos = System.nanoTime();

                trySetToStateRunning();
                // Without a timeout, the loop ends only on a state change, an interrupt or
                // exhaustion. With a timeout, it also stops when isTimedOut reports the call's
                // time is used up.
                while (isInStateRunning() && (!withTimeout || !isTimedOut(startNanos))) {
                    failIfInterrupted();

                    if (!logIterator.hasNext()) {
                        hasNext = false;
                        break;
                        // handled in finally block
                    }

                    compact(threadIndex, logIterator.next());

                    visitedRecordCounter++;
                    // refresh the epoch every 16 visited records
                    if ((visitedRecordCounter & EPOCH_REFRESH_MASK) == 0) {
                        epoch.refresh(threadIndex);
                    }
                }

                // Not reached when a record throws, so the count stays at the 0 set at the start
                // of this call.
                setLastVisitedRecordCount(visitedRecordCounter);
            } finally {
                deregisterOnEpoch(threadIndex);

                // The completion steps run only in the call that saw the iterator exhausted.
                // Closing the iterator first is what makes isDone() report true.
                if (!hasNext) {
                    // compaction completed
                    logIterator.close();

                    triggerSegmentsDeletion();
                    device.onSegmentCompacted(segmentNo);

                    // The cast assumes the device is a LocalStorageDevice; any other device throws
                    // ClassCastException after the segment has already been handed for deletion.
                    LocalStorageDevice storageDevice = (LocalStorageDevice) device;
                    storageDevice.getCompactionStats().decrementCurrentOnDeviceSegmentCount();
                }
            }
        } catch (Throwable ex) {
            // The failure is recorded before rethrowing so the outer finally can report it to
            // onCompactionFinish.
            throwable = ex;
            throw ex;
        } finally {
            // The state is always stopped and the duration always added. Finish is reported on
            // failure or completion only, so a call that just timed out reports nothing and can be
            // resumed.
            trySetCompactorStateToStopped();

            metrics.addCompactionDuration(System.nanoTime() - startCompactionNanos);

            if (throwable != null) {
                onCompactionFinish(throwable);
            } else if (!hasNext) {
                onCompactionFinish(null);
            }
        }
    }

    /**
     * This package-private seam wraps epoch registration, so tests can replace it.
     */
    int registerOnEpoch() {
        return epoch.register();
    }

    void deregisterOnEpoch(int threadIndex) {
        epoch.unregister(threadIndex);
    }

    @Override
    public boolean isDone() {
        // True only after compact(boolean) has exhausted and closed the iterator.
        return logIterator.isClosed();
    }

    private void compact(int threadIndex, AddressPair entry) {
        // Non-blocking lock attempts spin with yields, refreshing the epoch on every failed
        // attempt.
        long lockAddress = dependencies.getLockAddress(entry.stable);
        while (!dependencies.tryExclusiveLock(lockAddress)) {
            epoch.refresh(threadIndex);

            Thread.yield();
        }

        try {
            // the record is reachable only if its stable address still points to it
            if (read(entry.stable) == entry.logical) {
                metrics.onVisitedIndexReachableRecord();
                long entryLogical = entry.logical;
                AddressPair status;
                do {
                    // The callback writes the new logical address into the stable slot while the
                    // lock is still held, so readers following the slot reach the moved record. A
                    // retry status repeats the whole read after an epoch refresh and yield.
                    status = log.readRecordForUpdate(entryLogical, slotAccessor,
                            (record, oldLogical, newLogical) -> {
                                write(entry.stable, newLogical);
                                return newLogical;
                            });

                    if (status == SlotAccessor.BTREE_RETRY_STATUS) {
                        epoch.refresh(threadIndex);
                        Thread.yield();
                    }
                } while (status == SlotAccessor.BTREE_RETRY_STATUS);
            } else {
                metrics.onVisitedRecordIsNotIndexReachable();
            }
        } finally {
            // Released in finally, so a failing update never leaves the stable address locked.
            dependencies.releaseLock(lockAddress);
        }
    }

    private void onCompactionQueued() {
        log.getMetrics().onCompactionQueued();
    }

    private void onCompactionStart() {
        if (logger.isFineEnabled()) {
            logger.fine("starting with compaction on b+tree HybridLog with id=" + log.getId()
                    + ", segmentNo=" + segmentNo);
        }
        log.getMetrics().onCompactionStart(createdAt);
    }

    private void onCompactionFinish(@Nullable Throwable ex) {
        // Deregistration runs before metrics and logging on both the success and the failure path.
        deregister();

        log.getMetrics().onCompactionFinish(metrics, ex != null);

        if (ex != null) {
            logger.warning(toReadableStr(ex));
        }

        if (logger.isFineEnabled()) {
            logger.fine(metrics.readableMetrics());
            logger.fine(logIterator.readableMetrics());
            logger.fine("done with compaction on b+tree HybridLog with id=" + log.getId()
                    + ", segmentNo=" + segmentNo);
        }
    }

    public HybridLog getHybridLog() {
        return log;
    }

    /**
     * Builds a warning text with the log id, segment number, exception message and one stack frame
     * per line; a null throwable gives an empty string.
     */
    private String toReadableStr(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String ln = System.lineSeparator();
        StringBuilder sb = new StringBuilder()
                .append("Exception during compaction of b+tree HybridLog with id=").append(log.getId())
                .append(", segmentNo=").append(segmentNo).append(ln)
                .append(throwable.getMessage()).append(ln);

        for (StackTraceElement e : throwable.getStackTrace()) {
            sb.append(e.toString()).append(ln);
        }

        return sb.toString();
    }

    // Logical and stable address of an observed HybridLog record, reused to avoid allocations
    private static final class AddressPair {

        AddressPair() {
        }

        AddressPair(long stable, long logical) {
            this.stable = stable;
            this.logical = logical;
        }

        long logical;
        long stable;
    }

    /**
     * Adapts b+tree node slots to the HybridLog iterator. Each slot is a fixed nodeSize record
     * whose first long holds its stable address.
     */
    static final class SlotAccessor implements InMemorySlotAccessor<AddressPair, AddressPair> {

        /**
         * Compared by reference in compact(int, AddressPair), so only this exact instance signals
         * a retry.
         */
        static final AddressPair BTREE_RETRY_STATUS = new AddressPair(-1L, -1L);

        /**
         * Reused by every prepare call, so the returned pair is overwritten by the next slot;
         * callers must copy values they keep.
         */
        final AddressPair entry = new AddressPair();

        final int nodeSize;

        SlotAccessor(int nodeSize) {
            this.nodeSize = nodeSize;
        }

        @Override
        public AddressPair prepare(long slotLogicalAddress, MemoryAddressTranslator translator) {
            entry.logical = slotLogicalAddress;
            // Reads the first long of the slot's physical memory as the stable address the record
            // belongs to.
            entry.stable = read(translator.asPhysicalAddress(slotLogicalAddress));
            return entry;
        }

        @Override
        public int size(AddressPair preparedSlot) {
            return nodeSize;
        }

        @Override
        public boolean isAlive(AddressPair preparedSlot) {
            // For example, if the stable slot holds 1000, a record at logical 1000 or 1200 is
            // alive, while one at 800 is not.
            return read(preparedSlot.stable) <= preparedSlot.logical;
        }

        @Override
        public AddressPair asEntry(AddressPair preparedSlot) {
            return preparedSlot;
        }

        @Override
        public boolean lock(AddressPair preparedSlot) {
            return true;
        }

        @Override
        public void unlock(AddressPair preparedSlot) {

        }

        @Override
        public AddressPair retryStatus() {
            return SlotAccessor.BTREE_RETRY_STATUS;
        }

        @Override
        public long retryRawStatus() {
            return UNINITIALIZED;
        }

        @Override
        public int headerSize() {
            return 0;
        }

        @Override
        public Data readValue(byte[] record) {
            return null;
        }

        @Override
        public int length(byte[] chunkPart) {
            return nodeSize;
        }
    }

    /**
     * Volatile reads and writes on raw memory addresses give cross-thread visibility of stable
     * slot updates.
     */
    private static long read(long address) {
        return GlobalMemoryAccessorRegistry.AMEM.getLongVolatile(address);
    }

    private static void write(long address, long value) {
        GlobalMemoryAccessorRegistry.AMEM.putLongVolatile(address, value);
    }

    /**
     * Maps a stable address to the lock guarding it. tryExclusiveLock must not block, because
     * compact(int, AddressPair) spins on it.
     */
    public interface Dependencies {
        long getLockAddress(long address);

        boolean tryExclusiveLock(long lockAddress);

        void releaseLock(long lockAddress);
    }

    @Override
    protected void doTriggerSegmentsDeletion() {
        device.truncateAsync(segmentNo);
    }

    private static class HybridLogBTreeCompactorMetrics
            implements CompactorMetrics {

        long aliveRecordsCnt;
        long deadRecordsCnt;
        long compactionDurationNs;

        void addCompactionDuration(long durationNanos) {
            // Accumulates across incremental calls, so the total covers the whole segment.
            this.compactionDurationNs += durationNanos;
        }

        void onVisitedIndexReachableRecord() {
            aliveRecordsCnt++;
        }

        void onVisitedRecordIsNotIndexReachable() {
            deadRecordsCnt++;
        }

        String readableMetrics() {
            // The time is shown in milliseconds with three decimals; for example, 1234567 ns
            // prints as "1.235 millis."
            String newLine = System.lineSeparator() + "\t";
            return System.lineSeparator() + "HybridLogBTreeCompactorMetrics:" + newLine
                    + "recordsIteratedOver=" + getVisitedRecordsCnt() + newLine
                    + "aliveRecords=" + aliveRecordsCnt + newLine
                    + "deadRecords=" + deadRecordsCnt + newLine
                    + "compactionTime=" + String.format("%.3f", getCompactionTimeNs() / 1000000.0) + " millis.";
        }

        @Override
        public long getDummyRecordsCnt() {
            return 0;
        }

        @Override
        public long getNonDummyRecordsCnt() {
            return 0;
        }

        @Override
        public long getAliveRecordsCnt() {
            return aliveRecordsCnt;
        }

        @Override
        public long getDeadRecordsCnt() {
            return deadRecordsCnt;
        }

        @Override
        public long getVisitedRecordsCnt() {
            // Each visited record is counted exactly once as either alive or dead, so their sum is
            // the visited count.
            return aliveRecordsCnt + deadRecordsCnt;
        }

        @Override
        public long getVisitedRecordsSize() {
            // The size of visited records is not tracked and is reported as -1.
            return UNINITIALIZED;
        }

        @Override
        public long getCompactionTimeNs() {
            return compactionDurationNs;
        }

        @Override
        public long getIoTimeNanos() {
            return 0;
        }

        @Override
        public long getDummyRecordsSize() {
            return 0;
        }

        @Override
        public long getNonDummyRecordsSize() {
            return 0;
        }

        @Override
        public long getAliveRecordsSize() {
            return 0;
        }

        @Override
        public long getDeadRecordsSize() {
            return 0;
        }
    }

    private static final int EPOCH_REFRESH_MASK_SHIFT = 4;
    /**
     * (1 << 4) - 1 = 15; ANDing the counter with it yields 0 every 16 records.
     */
    private static final int EPOCH_REFRESH_MASK = (1 << EPOCH_REFRESH_MASK_SHIFT) - 1;

}

package com.hazelcast.internal.tstore.compaction;

import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.hybridlog.AddressRemapper;
import com.hazelcast.internal.tstore.hybridlog.HybridLogIteratorType;
import com.hazelcast.internal.tstore.hybridlog.impl.AddressRemapperImpl;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.hybridlog.impl.LogBasedHybridLogIterator;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.map.impl.record.TieredStoreRecord;
import com.hazelcast.map.impl.record.TieredStoreRecordAccessor;
import com.hazelcast.map.impl.record.TieredStoreSlotAccessor;
import com.hazelcast.spi.properties.HazelcastProperties;

import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

/**
 * Base of the compactors of a map partition's hybrid log.
 * <p>
 * Iterates over the records of one segment. A record is kept only if the index still reaches it
 * through the chain of its key; in that case it is read into the tail of the log and the index
 * is pointed to the copy. All other records are dropped with the segment.
 * <p>
 * A compact call runs on a thread registered on the epoch of the log: the partition thread
 * within an operation, or a compaction thread registered for the call.
 */
public abstract class AbstractLogBasedCompactor extends LogBasedCompactor<TieredStoreRecord>
        implements IncrementalCompactor {

    protected final HybridLogImpl log;
    protected final Index index;
    protected final ILogger logger;
    protected final LogBasedHybridLogIterator<?, TieredStoreRecord> logIterator;
    /**
     * Plain counters without synchronization, filled by the compact calls.
     */
    final RecordCompactorMetrics metrics = new RecordCompactorMetrics();

    /**
     * The epoch slot of the thread running the current compact call.
     */
    protected int threadIndex;

    private final Epoch epoch;
    private final TieredStoreSlotAccessor slotAccessor;
    private final AddressRemapper<TieredStoreRecord> addressRemapper;

    protected AbstractLogBasedCompactor(TieredStoreRecordAccessor recordAccessor, HybridLogImpl log, Index index,
                                        Epoch epoch, int segmentNo, HazelcastProperties properties) {
        super(log, segmentNo, properties);
        this.log = log;
        this.index = index;
        this.epoch = epoch;
        this.slotAccessor = recordAccessor.getTieredStoreSlotAccessor();
        this.logger = Logger.getLogger(getClass());
        AddressRemapper<TieredStoreRecord> indexRemapper = new AddressRemapperImpl(log, index, epoch, true);
        // The copy read from the device is write-pinned at the tail while it is remapped. It is
        // marked as not reachable first, and the index marks it reachable if it takes it in place
        // of the old record.
        this.addressRemapper = (record, oldLogicalAddress, newLogicalAddressCandidate) -> {
            recordAccessor.setDummy(record);
            return indexRemapper.remap(record, oldLogicalAddress, newLogicalAddressCandidate);
        };
        // will not scan further than the last address of the segment
        this.logIterator = new LogBasedHybridLogIterator<>(log, log.firstEntry(segmentNo),
                device.segmentLastLogicalAddress(segmentNo), slotAccessor, HybridLogIteratorType.BOUNDED);
    }

    @Override
    public boolean isDone() {
        // closed once the whole segment was visited, or once the compaction failed
        return logIterator.isClosed();
    }

    /**
     * Moves the record to the tail of the log if the index still reaches it. A copy that loses
     * against an update or a removal of the key is left unreachable, and the record is checked
     * again.
     */
    protected void compact(TieredStoreRecord record) {
        long logicalAddress = record.getLogicalAddress();
        // Taken before the loop. The record counts once, as alive or as dead, with this size.
        int size = record.size();
        // the hash finds the chain of the key, where the copy takes the place of the record
        long keyHash = record.getKey().hash64();
        // Checked again after each failed copy. Once an update or a removal of the key leaves the
        // record unreachable, it counts as dead.
        while (index.isReachable(threadIndex, keyHash, logicalAddress)) {
            TieredStoreRecord copy = log.readRecordForUpdate(logicalAddress, slotAccessor, addressRemapper);
            // RETRY_RECORD is a marker compared by identity; any other result counts the record
            // alive.
            if (copy != Index.RETRY_RECORD) {
                metrics.onAliveRecord(size);
                return;
            }
            // No room at the tail yet, or the key moved meanwhile. The room comes once the other
            // threads let the epoch go on; an interrupted compactor does not wait for it.
            failIfInterrupted();
            Thread.yield();
            // The thread's own slot also holds an epoch. Refreshing moves the slot on and runs the
            // epoch actions that became safe, which may free room at the tail.
            epoch.refresh(threadIndex);
        }
        metrics.onDeadRecord(size);
    }

    /**
     * Called before the device deletes the segment. A thread that took the address of a moved
     * record from the index before the move may still read it from the segment, until it leaves
     * the epoch it took it in. So the epoch is bumped past the one of the last move, and the
     * thread waits until every other registered thread has left it. Its own slot is suspended
     * meanwhile, so it holds back no epoch action, neither of the others nor, on the partition
     * thread, its own; it stays suspended while the device waits for the readers holding the
     * segment pinned.
     */
    protected void pauseEpoch(int threadIndex) {
        // Counted down by the epoch action on whichever thread runs it; that may already happen
        // inside bump.
        CountDownLatch left = new CountDownLatch(1);
        // Nothing needs marking with the epoch being left, so the consumer is empty.
        epoch.bump(threadIndex, (actionThreadIndex, actionEpoch) -> left.countDown(), futureEpoch -> { });
        // Must follow the bump, which stores the next epoch into this thread's slot and would
        // overwrite the suspension.
        epoch.suspend(threadIndex);
        boolean interrupted = false;
        // Interrupts do not end the wait: returning early would let the segment be deleted while
        // other threads may still read it. The interrupt is restored afterwards.
        for (;;) {
            try {
                left.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    protected void resumeEpoch(int threadIndex) {
        // Ends the suspension: the slot takes the current epoch again, and ready actions run. This
        // is needed before the thread uses the log again.
        epoch.refresh(threadIndex);
    }

    protected void onCompactionQueued() {
        log.getMetrics().onCompactionQueued();
    }

    protected void onCompactionStart() {
        if (logger.isFineEnabled()) {
            logger.fine("starting with compaction on HybridLog with id=" + log.getId() + ", segmentNo=" + segmentNo);
        }
        log.getMetrics().onCompactionStart(createdAt);
    }

    /**
     * Deregisters the compactor from the device; a failed compactor also releases the page its
     * iterator holds, since it is not called again.
     */
    protected void onCompactionFinish(@Nullable Throwable ex) {
        if (ex != null) {
            logIterator.close();
        }
        deregister();
        log.getMetrics().onCompactionFinish(metrics, ex != null);
        if (logger.isFineEnabled()) {
            logger.fine(metrics.readableMetrics());
            logger.fine(logIterator.readableMetrics());
            logger.fine("done with compaction on HybridLog with id=" + log.getId() + ", segmentNo=" + segmentNo
                    + (ex != null ? ", failed" : ""));
        }
    }

    protected String toReadableStr(Throwable throwable) {
        String ln = System.lineSeparator();
        StringBuilder sb = new StringBuilder()
                .append("Exception during compaction of HybridLog with id=").append(log.getId())
                .append(", segmentNo=").append(segmentNo).append(ln)
                .append(throwable).append(ln);
        // Only the throwable's own frames are listed; the frames of its causes are not.
        for (StackTraceElement e : throwable.getStackTrace()) {
            sb.append('\t').append(e).append(ln);
        }
        return sb.toString();
    }

    /**
     * Figures of the compaction of one segment. The iterator hands over the records the slot
     * accessor finds alive, so every visited record counts as non-dummy; it is alive if the index
     * still reached it, dead otherwise.
     */
    static final class RecordCompactorMetrics implements CompactorMetrics {

        private long aliveRecordsCnt;
        private long aliveRecordsSize;
        private long deadRecordsCnt;
        private long deadRecordsSize;
        private long compactionDurationNs;

        void addCompactionDuration(long durationNanos) {
            compactionDurationNs += durationNanos;
        }

        void onAliveRecord(int size) {
            aliveRecordsCnt++;
            aliveRecordsSize += size;
        }

        void onDeadRecord(int size) {
            deadRecordsCnt++;
            deadRecordsSize += size;
        }

        /**
         * Example: 2,500,000 ns prints as 2.500 millis. The decimal separator follows the default
         * locale.
         */
        String readableMetrics() {
            String newLine = System.lineSeparator() + "\t";
            return System.lineSeparator() + "RecordCompactorMetrics:" + newLine
                    + "recordsIteratedOver=" + getVisitedRecordsCnt() + newLine
                    + "aliveRecords=" + aliveRecordsCnt + " (" + ToHumanReadable.bytesToString(aliveRecordsSize) + ")"
                    + newLine
                    + "deadRecords=" + deadRecordsCnt + " (" + ToHumanReadable.bytesToString(deadRecordsSize) + ")"
                    + newLine
                    + "compactionTime=" + String.format("%.3f", compactionDurationNs / 1000000.0) + " millis.";
        }

        @Override
        public long getDummyRecordsCnt() {
            return 0;
        }

        @Override
        public long getNonDummyRecordsCnt() {
            return getVisitedRecordsCnt();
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
            // Every visited record was counted once, as alive or as dead.
            return aliveRecordsCnt + deadRecordsCnt;
        }

        @Override
        public long getVisitedRecordsSize() {
            return aliveRecordsSize + deadRecordsSize;
        }

        @Override
        public long getCompactionTimeNs() {
            return compactionDurationNs;
        }

        @Override
        public long getIoTimeNanos() {
            // I/O time is not measured by this compactor and reports as 0.
            return 0;
        }

        @Override
        public long getDummyRecordsSize() {
            return 0;
        }

        @Override
        public long getNonDummyRecordsSize() {
            return getVisitedRecordsSize();
        }

        @Override
        public long getAliveRecordsSize() {
            return aliveRecordsSize;
        }

        @Override
        public long getDeadRecordsSize() {
            return deadRecordsSize;
        }
    }
}

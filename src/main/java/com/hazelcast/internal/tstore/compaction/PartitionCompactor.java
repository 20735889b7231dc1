/*
 * Compacts one log segment in bounded steps: each compact call walks the segment's log iterator
 * while the compactor stays running, optionally stopping on a timeout, and a later call resumes
 * from where the iterator stopped. Once the iterator is exhausted or the index is empty, it closes
 * the iterator, truncates the segment on the device and reports it as compacted. The start
 * callback fires on the first call only; the finish callback fires on failure or completion.
 */
package com.hazelcast.internal.tstore.compaction;

import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.device.local.LocalStorageDevice;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.map.impl.record.TieredStoreRecordAccessor;
import com.hazelcast.spi.properties.HazelcastProperties;

/**
 * Compacts a single log segment in a partition.
 */
@SuppressWarnings("checkstyle:BooleanExpressionComplexity")
public final class PartitionCompactor extends AbstractLogBasedCompactor {

    /**
     * Cleared once the segment has nothing left; the finally block then deletes the segment and
     * reports finish.
     */
    private boolean hasNext = true;
    private boolean firstCompaction = true;

    public PartitionCompactor(TieredStoreRecordAccessor recordAccessor, HybridLogImpl hybridLog, Index hashIndex,
                              Epoch epoch, int segmentNo, HazelcastProperties properties) {
        super(recordAccessor, hybridLog, hashIndex, epoch, segmentNo, properties);
        onCompactionQueued();
    }

    @Override
    protected void doTriggerSegmentsDeletion() {
        // The epoch is resumed in finally, so a failing truncate does not leave it paused.
        pauseEpoch(threadIndex);
        try {
            device.truncate(segmentNo);
        } finally {
            resumeEpoch(threadIndex);
        }
    }

    @Override
    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    public void compact(boolean withTimeout) {
        assert !logIterator.isClosed();
        Throwable throwable = null;
        long startCompactionNanos = System.nanoTime();
        if (firstCompaction) {
            firstCompaction = false;
            onCompactionStart();
        }
        try {
            setLastVisitedRecordCount(0);
            threadIndex = log.getEpoch().getCurrentThreadIndex();
            assertCompactionDoesNotHappenInMemoryRegion();

            int visitedRecordCounter = 0;
            long startNanos = System.nanoTime();
            trySetToStateRunning();
            // With an empty index the loop is skipped and the segment counts as fully compacted.
            if (isInStateRunning() && index.size() == 0) {
                hasNext = false;
                return;
            }
            // Without a timeout the loop runs until the state leaves running or the iterator ends;
            // with one, each pass checks the time elapsed since startNanos.
            while (isInStateRunning() && (!withTimeout || !isTimedOut(startNanos))) {
                failIfInterrupted();
                if (!logIterator.hasNext()) {
                    hasNext = false;
                    break;
                }
                compact(logIterator.next());
                visitedRecordCounter++;
            }
            setLastVisitedRecordCount(visitedRecordCounter);
        } catch (Throwable ex) {
            throwable = ex;
            logger.warning(toReadableStr(ex));
            throw ex;
        } finally {
            // A timed-out call keeps the iterator open for the next call; only a drained segment
            // is closed and deleted.
            if (!hasNext) {
                logIterator.close();
                doTriggerSegmentsDeletion();
                device.onSegmentCompacted(segmentNo);
                ((LocalStorageDevice) device).getCompactionStats().decrementCurrentOnDeviceSegmentCount();
            }
            trySetCompactorStateToStopped();
            metrics.addCompactionDuration(System.nanoTime() - startCompactionNanos);
            // only callback in case of failures or when there is nothing left to compact
            if (throwable != null) {
                onCompactionFinish(throwable);
            } else if (!hasNext) {
                onCompactionFinish(null);
            }
        }
    }
}

package com.hazelcast.internal.tstore.compaction;

import com.hazelcast.internal.tstore.TStoreException;
import com.hazelcast.internal.tstore.device.Device;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the compactors that visit the records of one segment of a hybrid log and rewrite the
 * live ones at the tail, so the segment can be deleted from the device afterwards.
 * <p>
 * The compactor registers itself with the log's device when it is created, so the device can
 * interrupt it, and deregisters once it is finished. A subclass runs its loop while the
 * compactor is in the running state, checks {@link #failIfInterrupted()} on every record and,
 * with a timeout, stops once {@link #isTimedOut(long)} tells the time slice is used up.
 *
 * @param <T> the type of the records the compactor visits
 */
public abstract class LogBasedCompactor<T> implements Compactor {

    /**
     * How long a timed compact call may run before it returns, in milliseconds.
     */
    public static final HazelcastProperty COMPACTOR_TIME_SLICE_MILLIS =
            new HazelcastProperty("hazelcast.tiered.store.compactor.time.slice.millis", 5);

    private static final ILogger LOGGER = Logger.getLogger(LogBasedCompactor.class);

    protected final Device device;
    protected final int segmentNo;
    /**
     * When the compactor was created, in {@link System#nanoTime()} terms; the time until the first
     * compact call is how long the compaction was queued.
     */
    protected final long createdAt;

    private final HybridLogImpl log;
    private final long timeSliceNanos;
    private final long compactorId;
    /**
     * Starts STOPPED. A subclass must win trySetToStateRunning before running its loop.
     */
    private final AtomicReference<CompactorState> state = new AtomicReference<>(CompactorState.STOPPED);

    /**
     * Volatile because interrupt comes from the terminating thread while the loop runs on a
     * compaction thread.
     */
    private volatile boolean interrupted;
    private volatile int lastVisitedRecordCount;

    protected LogBasedCompactor(HybridLogImpl log, int segmentNo, HazelcastProperties properties) {
        this.log = log;
        this.device = log.getDevice();
        this.segmentNo = segmentNo;
        this.createdAt = System.nanoTime();
        // Example: the default 5 ms gives 5,000,000 ns.
        this.timeSliceNanos = TimeUnit.MILLISECONDS.toNanos(properties.getInteger(COMPACTOR_TIME_SLICE_MILLIS));
        // The device receives the compactor before any subclass constructor has run, so interrupt
        // may arrive that early. It only sets a flag.
        this.compactorId = device.registerCompactor(this);
    }

    /**
     * Compacts the segment, or a part of it when {@code withTimeout} is set; a later call resumes
     * where this one stopped.
     */
    public abstract void compact(boolean withTimeout);

    /**
     * Deletes the compacted segment from the device.
     */
    protected abstract void doTriggerSegmentsDeletion();

    protected void triggerSegmentsDeletion() {
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("Deleting compacted segment " + segmentNo + " of hybrid log " + log.getId()
                    + " from device " + device.deviceName());
        }
        doTriggerSegmentsDeletion();
    }

    /**
     * Removes the compactor from the device; called once the compactor is finished, whether it
     * completed or failed.
     */
    protected void deregister() {
        // Device.terminateCompactors waits for every compactor to deregister, so each path that
        // finishes the compactor must reach this.
        device.deregisterCompactor(compactorId);
    }

    /**
     * Moves a stopped compactor to running; the compact loop goes on only while it stays there.
     */
    protected boolean trySetToStateRunning() {
        // Fails if the compactor is already running, so two callers cannot run its loop at the
        // same time.
        return state.compareAndSet(CompactorState.STOPPED, CompactorState.RUNNING);
    }

    public boolean isInStateRunning() {
        return state.get() == CompactorState.RUNNING;
    }

    /**
     * Stops a running compactor: its loop leaves at the next record and a later compact call
     * resumes from there.
     */
    public boolean trySetCompactorStateToStopped() {
        // Fails unless the compactor is running, so a stopped one is left as it is.
        return state.compareAndSet(CompactorState.RUNNING, CompactorState.STOPPED);
    }

    /**
     * Marks the compactor interrupted; its loop fails at the next record through
     * {@link #failIfInterrupted()}.
     */
    @Override
    public void interrupt() {
        // Never cleared: once set, every later compact call fails at its first record check.
        interrupted = true;
    }

    protected void failIfInterrupted() {
        if (interrupted) {
            throw new TStoreException("Compaction of segment " + segmentNo + " of hybrid log " + log.getId()
                    + " was interrupted");
        }
    }

    /**
     * @param startNanos when the current compact call started, in {@link System#nanoTime()} terms
     * @return whether the time slice of a timed compact call is used up
     */
    protected boolean isTimedOut(long startNanos) {
        // Compares elapsed nanoTime differences, which stays correct even if nanoTime wraps,
        // unlike comparing absolute values.
        return System.nanoTime() - startNanos >= timeSliceNanos;
    }

    protected void setLastVisitedRecordCount(int lastVisitedRecordCount) {
        this.lastVisitedRecordCount = lastVisitedRecordCount;
    }

    /**
     * Records are read back from the device only; a segment whose end is at or above the head of
     * the log still has pages in memory and must not be compacted.
     */
    protected void assertCompactionDoesNotHappenInMemoryRegion() {
        // Checked only with assertions enabled.
        assert device.segmentLastLogicalAddress(segmentNo) < log.headAddress()
                : "Segment " + segmentNo + " of hybrid log " + log.getId() + " ends at "
                + device.segmentLastLogicalAddress(segmentNo) + ", not below the head address " + log.headAddress();
    }

    private enum CompactorState {
        STOPPED,
        RUNNING
    }
}

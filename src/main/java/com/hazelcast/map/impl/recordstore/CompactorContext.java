package com.hazelcast.map.impl.recordstore;

import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.State;
import com.hazelcast.internal.tstore.compaction.CompactionManager;
import com.hazelcast.internal.tstore.compaction.CompactionStats;
import com.hazelcast.internal.tstore.compaction.CompactorFlags;
import com.hazelcast.internal.tstore.compaction.IncrementalCompactor;
import com.hazelcast.internal.tstore.compaction.LogBasedCompactor;
import com.hazelcast.internal.tstore.compaction.PartitionCompactor;
import com.hazelcast.internal.tstore.device.Device;
import com.hazelcast.internal.tstore.device.local.LocalStorageDevice;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.map.impl.operation.steps.engine.Step;
import com.hazelcast.map.impl.record.TieredStoreRecord;
import com.hazelcast.map.impl.record.TieredStoreRecordAccessor;
import com.hazelcast.spi.properties.HazelcastProperties;

import java.util.function.Supplier;

/**
 * Compaction of the segments of one map partition's hybrid log.
 * <p>
 * With the partition compactor on, or with the compactors off, the partition thread compacts
 * the segments itself: the storage adds the {@link #getPartitionCompactorStep() partition
 * compactor step} to its operations, and each run of the step compacts one time slice. Otherwise
 * a segment with enough garbage goes to the compaction manager of the device, which compacts it
 * on its own threads with a compactor from the factory registered here.
 */
public class CompactorContext {

    private static final ILogger LOGGER = Logger.getLogger(CompactorContext.class);

    private final HybridLogImpl log;
    private final int partitionId;
    private final Index index;
    private final State state;
    private final TStoreUserId userId;
    private final TieredStoreRecordAccessor recordAccessor;
    private final HazelcastProperties properties;
    private final CompactorFlags compactorFlags;
    /**
     * A single instance serves every run, so it keeps no per-run state. The storage holds the
     * compactor in progress.
     */
    private final Step<CompactionAwareStorage> partitionCompactorStep = new PartitionCompactorStep();
    /**
     * The manager the compactor factory of the partition is registered with; {@code null} when
     * the partition thread compacts the segments.
     */
    private final CompactionManager compactionManager;

    /**
     * The storage the step last ran with; it holds the compactor in progress.
     */
    private volatile CompactionAwareStorage storage;

    @SuppressWarnings("checkstyle:parameternumber")
    public CompactorContext(HybridLogImpl log, int partitionId, Index index, State state, TStoreUserId userId,
                            Supplier<CompactionManager> compactionManagerSupplier,
                            TieredStoreRecordAccessor recordAccessor, HazelcastProperties properties) {
        this.log = log;
        this.partitionId = partitionId;
        this.index = index;
        this.state = state;
        this.userId = userId;
        this.recordAccessor = recordAccessor;
        this.properties = properties;
        // The flags of the device decide how its file queue hands out segments, so the same ones
        // decide who compacts them.
        CompactionStats compactionStats = ((LocalStorageDevice) log.getDevice()).getCompactionStats();
        this.compactorFlags = compactionStats.getCompactorFlags();
        // The supplier is called only here, so no manager is looked up when incremental compaction
        // cannot be tried.
        if (compactionStats.canTryIncrementalCompaction()) {
            this.compactionManager = compactionManagerSupplier.get();
            compactionManager.registerCompactorFactory(userId, partitionId, this::newManagedCompactor);
        } else {
            this.compactionManager = null;
        }
    }

    public CompactorFlags getCompactorFlags() {
        return compactorFlags;
    }

    /**
     * The step to run on the partition thread, with the storage to compact as its state. Once the
     * garbage of the partition exceeds the threshold of the device, the step takes the segment
     * with the most garbage and compacts one time slice of it per run until it is done.
     */
    public Step<CompactionAwareStorage> getPartitionCompactorStep() {
        return partitionCompactorStep;
    }

    /**
     * Called before the storage is destroyed. No compactor is made for the partition afterwards,
     * and the compactor in progress on the partition thread is interrupted and called once more,
     * in which it deregisters from the device, so the device does not wait for it. The call is
     * untimed: a timed one may use up its slice before it checks the interrupt.
     */
    public void onDestroy() {
        // Deregistering first stops the manager from making a new compactor while the one in
        // progress is being stopped.
        if (compactionManager != null) {
            compactionManager.deregisterCompactorFactory(userId, partitionId);
        }
        // The storage is null if the step has never run, and then there is nothing to stop.
        LogBasedCompactor<TieredStoreRecord> compactor = storage != null ? storage.getPartitionCompactorOrNull() : null;
        if (compactor != null) {
            // The interrupt comes before the call, so the call ends the compaction and
            // deregisters.
            compactor.interrupt();
            compact(compactor, false);
            // Cleared so that a later run of the step does not resume the interrupted compactor.
            storage.setPartitionCompactor(null);
        }
    }

    /**
     * Creates the compactor of a segment for the compaction manager, whose threads are not
     * registered on the epoch. Each compact call is registered with the device as well, until the
     * thread has left the epoch: the compactor deregisters as it finishes, still within the call,
     * and the device's terminateCompactors must not let the partition free its epoch before the
     * thread is out of it.
     */
    private IncrementalCompactor newManagedCompactor(int segmentNo) {
        PartitionCompactor compactor = new PartitionCompactor(recordAccessor, log, index, log.getEpoch(), segmentNo,
                properties);
        Device device = log.getDevice();
        return new IncrementalCompactor() {
            @Override
            public void compact(boolean withTimeout) {
                // The call is deregistered in finally, after compactRegistered has left the epoch,
                // so the device keeps seeing it until then, even when the compaction throws.
                long callId = device.registerCompactor(this);
                try {
                    compactRegistered(compactor, withTimeout);
                } finally {
                    device.deregisterCompactor(callId);
                }
            }

            @Override
            public boolean isDone() {
                return compactor.isDone();
            }

            @Override
            public void interrupt() {
                compactor.interrupt();
            }
        };
    }

    /**
     * Runs a compact call on the partition thread, or on the thread destroying the storage. A
     * failure does not fail the operation running the step: the compactor has reported it and
     * deregistered from the device.
     *
     * @return whether the compactor is done, having compacted the segment or failed
     */
    private boolean compact(LogBasedCompactor<TieredStoreRecord> compactor, boolean withTimeout) {
        try {
            compactRegistered(compactor, withTimeout);
        } catch (RuntimeException e) {
            if (LOGGER.isFineEnabled()) {
                LOGGER.fine("Compaction in partition " + partitionId + " of " + userId + " failed", e);
            }
        }
        // Every compactor passed here must also be an IncrementalCompactor. For a failed one,
        // isDone is what lets the step drop it.
        return ((IncrementalCompactor) compactor).isDone();
    }

    /**
     * Runs the compact call on a thread registered on the epoch and the state, as an operation
     * does. A thread already registered, like the partition thread within an operation, keeps its
     * registration; another one is registered for the call.
     */
    private void compactRegistered(LogBasedCompactor<TieredStoreRecord> compactor, boolean withTimeout) {
        Epoch epoch = log.getEpoch();
        // A registered thread is left as it is, so that an operation's registration is not removed
        // from under it.
        if (epoch.isCurrentThreadRegistered()) {
            compactor.compact(withTimeout);
            return;
        }
        // The state is keyed by the epoch's thread index. It is therefore registered after the
        // epoch and unregistered before it.
        int tidx = epoch.register();
        state.register(tidx);
        try {
            compactor.compact(withTimeout);
        } finally {
            state.unregister(tidx);
            epoch.unregister(tidx);
        }
    }

    private final class PartitionCompactorStep implements Step<CompactionAwareStorage> {

        @Override
        public void runStep(CompactionAwareStorage storage) {
            // Remembered so that onDestroy can reach the compactor in progress.
            CompactorContext.this.storage = storage;
            LogBasedCompactor<TieredStoreRecord> compactor = storage.getPartitionCompactorOrNull();
            if (compactor == null) {
                Device device = log.getDevice();
                // Below the threshold no new segment is started. A compactor already in progress
                // keeps running regardless.
                if (!device.exceededGCThreshold()) {
                    return;
                }
                Integer segmentNo = device.pollFileNoToCompact();
                // Null means no segment is queued for compaction.
                if (segmentNo == null) {
                    return;
                }
                if (LOGGER.isFineEnabled()) {
                    LOGGER.fine("Compacting segment " + segmentNo + " of " + userId + " in partition " + partitionId);
                }
                compactor = storage.newPartitionCompactor(segmentNo);
                // Stored before the first slice, so that the next run resumes it and onDestroy can
                // find it.
                storage.setPartitionCompactor(compactor);
            }
            // Timed, so each run compacts at most one time slice.
            if (compact(compactor, true)) {
                // Cleared only once done, whether the segment was compacted or the compaction
                // failed, so a failed compactor is never resumed.
                storage.setPartitionCompactor(null);
            }
        }

        @Override
        public Step<CompactionAwareStorage> nextStep(CompactionAwareStorage storage) {
            // The chain has one step only.
            return null;
        }
    }
}

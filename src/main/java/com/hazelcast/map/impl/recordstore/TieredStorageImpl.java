/*
 * Stores one partition's map entries on tiered storage. A native Index maps each Data key to the
 * logical address of a TieredStoreRecord in a hybrid log, whose older part can sit on a Device.
 * Every call runs under the calling thread's epoch index, so callers bracket work with
 * beforeOperation and afterOperation; clear and destroy register the thread themselves when it
 * isn't registered. Index calls report contention or moved records through status codes; the loops
 * here answer by yielding and refreshing epoch and state, or by reading the record at the negated
 * address and retrying. Writes and removals keep shared storage info, a local byte counter and the
 * cost estimator in step, and compaction hooks supply stepped-run steps and a partition compactor.
 */
package com.hazelcast.map.impl.recordstore;

import com.hazelcast.core.EntryView;
import com.hazelcast.internal.hidensity.HiDensityStorageInfo;
import com.hazelcast.internal.hidensity.impl.TieredStoreRecordProcessor;
import com.hazelcast.internal.iteration.IterationPointer;
import com.hazelcast.internal.memory.HazelcastMemoryManager;
import com.hazelcast.internal.memory.MemoryAllocator;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.DataType;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;
import com.hazelcast.internal.serialization.impl.NativeMemoryData;
import com.hazelcast.internal.serialization.impl.NativeMemoryDataUtil;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.Invariants;
import com.hazelcast.internal.tstore.State;
import com.hazelcast.internal.tstore.compaction.CompactionManager;
import com.hazelcast.internal.tstore.compaction.CompactorFlags;
import com.hazelcast.internal.tstore.compaction.LogBasedCompactor;
import com.hazelcast.internal.tstore.compaction.PartitionCompactor;
import com.hazelcast.internal.tstore.device.Device;
import com.hazelcast.internal.tstore.hybridlog.AddressRemapper;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.hybridlog.HybridLogDirectAccessor;
import com.hazelcast.internal.tstore.hybridlog.PinType;
import com.hazelcast.internal.tstore.hybridlog.impl.AddressRemapperImpl;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.map.impl.EnterpriseMapContainer;
import com.hazelcast.map.impl.EntryCostEstimator;
import com.hazelcast.map.impl.NotifiableIterator;
import com.hazelcast.map.impl.OwnedEntryCostEstimatorFactory;
import com.hazelcast.map.impl.TieredStoreMapEntryCostEstimator;
import com.hazelcast.map.impl.iterator.MapEntriesWithCursor;
import com.hazelcast.map.impl.iterator.MapKeysWithCursor;
import com.hazelcast.map.impl.operation.steps.engine.Step;
import com.hazelcast.map.impl.record.Record;
import com.hazelcast.map.impl.record.TieredStoreRecord;
import com.hazelcast.map.impl.record.TieredStoreRecordAccessor;
import com.hazelcast.map.impl.record.TieredStoreRecordFactory;
import com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor;
import com.hazelcast.spi.properties.HazelcastProperties;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Tiered Storage backed implementation of {@link Storage}.
 */
@SuppressWarnings({"checkstyle:methodcount", "checkstyle:classdataabstractioncoupling"})
public class TieredStorageImpl implements Storage<Data, TieredStoreRecord>, CompactionAwareStorage {
    // A No Operation (NOP) AddressRemapper: ignores the old address and accepts the candidate address.
    private static final AddressRemapper<TieredStoreRecord> NOP_REMAPPER = (record, oldLogicalAddress,
        newLogicalAddressCandidate) -> newLogicalAddressCandidate;

    // Hash index from key to record logical address; it shares epoch and state with this storage
    // and calls back into IndexDependencies.
    private final Index index;
    private final Epoch epoch;
    // Per-thread state sized to epoch.maxThreads(); it is registered, refreshed and unregistered
    // alongside the epoch in every path here.
    private final State state;
    private final Device device;
    private final HybridLogImpl hybridLog;
    private final HazelcastProperties properties;
    // Single instance returned by every getNoCaching call, so its contents are overwritten by the
    // next call and must be read before then.
    private final RecordInfo recordInfo = new RecordInfo();
    private final TieredStoreRecordFactory recordFactory;
    private final TieredStoreRecordAccessor recordAccessor;
    private final TieredStoreRecordProcessor recordProcessor;

    private final int partitionId;
    private final TStoreUserId userId;
    private final HiDensityStorageInfo storageInfo;
    private final EnterpriseSerializationService ess;
    // Remapper applied when a record read moves its address; the index reaches it lazily through
    // getAddressRemapper().
    private final AddressRemapper<TieredStoreRecord> addressUpdater;
    private final CompactorContext compactorContext;

    // Set and read through the compactor accessors; volatile so a compactor installed by one
    // thread is seen by others.
    private volatile LogBasedCompactor partitionCompactor;

    // Bytes this storage has added to the shared storageInfo, kept so clear and destroy can
    // subtract exactly this partition's share.
    private long localUsedMemory;
    // Not final because setEntryCostEstimator can replace it.
    private EntryCostEstimator<NativeMemoryData, TieredStoreRecord> entryCostEstimator;

    @SuppressWarnings("checkstyle:parameternumber")
    public TieredStorageImpl(TStoreUserId userId,
                             int partitionId,
                             TieredStoreRecordFactory recordFactory,
                             Epoch epoch,
                             HazelcastMemoryManager memoryManager,
                             boolean statsEnabled,
                             HiDensityStorageInfo hdStorageInfo,
                             Supplier<CompactionManager> compactionManagerSupplier,
                             HazelcastProperties properties) {
        // Assignment order matters: recordProcessor must be set before recordAccessor and ess are
        // taken from it, and those fields must be set before createTStoreIndex reads them.
        this.recordFactory = recordFactory;
        this.recordProcessor = recordFactory.getRecordProcessor();
        this.properties = properties;
        this.recordAccessor = recordProcessor.getRecordAccessor();
        this.ess = recordProcessor.getSerializationService();
        this.epoch = epoch;
        this.userId = userId;
        this.partitionId = partitionId;
        this.state = new State(epoch.maxThreads());
        // With statistics disabled, the zero-size estimator is used, so cost adjustments below
        // have no effect.
        this.entryCostEstimator = statsEnabled ? new TieredStoreMapEntryCostEstimator()
            : OwnedEntryCostEstimatorFactory.ZERO_SIZE_ESTIMATOR;

        this.hybridLog = (HybridLogImpl) recordAccessor.getHybridLog();
        this.device = hybridLog.getDevice();
        // The index needs recordProcessor, recordAccessor and ess already assigned; addressUpdater
        // is built after it because its constructor takes the index.
        this.index = createTStoreIndex(memoryManager);

        // Remapper used for reads that may relocate a record; the index passes through the same
        // instance.
        this.addressUpdater = new AddressRemapperImpl(hybridLog, index, epoch, false);
        this.storageInfo = hdStorageInfo;
        this.compactorContext = new CompactorContext(hybridLog,
            partitionId,
            index,
            state,
            userId,
            compactionManagerSupplier,
            recordAccessor,
            properties);
    }

    // Builds the index with its callbacks and this storage's epoch and state, sizing per-thread
    // slots by epoch.maxThreads().
    private Index createTStoreIndex(HazelcastMemoryManager memoryManager) {
        Index.Dependencies dependencies = new IndexDependencies(recordProcessor,
            recordAccessor,
            (record, oldLogicalAddress, newAddressCandidate)
                -> getAddressRemapper().remap(record, oldLogicalAddress, newAddressCandidate),
            memoryManager.getSystemAllocator(),
            ess);

        return new Index(epoch, state, epoch.maxThreads(), dependencies);
    }

    public TStoreUserId getUserId() {
        return userId;
    }

    // Returns true when compactors are disabled altogether or the partition compactor is enabled;
    // it returns false only when compactors run but the partition compactor does not.
    @Override
    public boolean supportsSteppedRun() {
        CompactorFlags compactorFlags = compactorContext.getCompactorFlags();
        if (!compactorFlags.isCompactorsEnabled()) {
            return true;
        }

        return compactorFlags.isPartitionCompactorEnabled();
    }

    @Nullable
    @Override
    public LogBasedCompactor<TieredStoreRecord> getPartitionCompactorOrNull() {
        return this.partitionCompactor;
    }

    @Override
    public void setPartitionCompactor(LogBasedCompactor compactor) {
        partitionCompactor = compactor;
    }

    // Creates a fresh PartitionCompactor over this storage's log and index starting at minSegment;
    // installing it is left to setPartitionCompactor.
    @Override
    public LogBasedCompactor newPartitionCompactor(int minSegment) {
        HybridLogImpl log = (HybridLogImpl) recordAccessor.getHybridLog();
        return new PartitionCompactor(recordAccessor, log, index, epoch, minSegment, properties);
    }

    // Adds no steps while the partition migrates. With the partition compactor enabled, it adds
    // per-partition index steps and then the compactor step. With all compactors disabled, it adds
    // only the compactor step; any other flag mix adds nothing.
    @Override
    public void collectCustomSteps(Consumer<Step> stepsCollector) {
        if (isPartitionMigrating()) {
            return;
        }

        CompactorFlags compactorFlags = compactorContext.getCompactorFlags();
        if (compactorFlags.isPartitionCompactorEnabled()) {
            addIndexSteps(stepsCollector);
            stepsCollector.accept(compactorContext.getPartitionCompactorStep());
            return;
        }

        if (!compactorFlags.isCompactorsEnabled()) {
            stepsCollector.accept(compactorContext.getPartitionCompactorStep());
            return;
        }
    }

    // Per-partition index steps are added only when the map is not using a global index.
    private void addIndexSteps(Consumer<Step> stepsCollector) {
        EnterpriseMapContainer mapContainer = recordFactory.getMapContainer();
        if (mapContainer.shouldUseGlobalIndex()) {
            return;
        }

        mapContainer.getCustomStepAwareStorage(partitionId, stepsCollector);
    }

    private boolean isPartitionMigrating() {
        return recordFactory.getMapContainer().getMapServiceContext()
            .getNodeEngine().getPartitionService().getPartition(partitionId).isMigrating();
    }

    // Precondition: the record is pinned. The loop first makes sure the record lives in the
    // mutable region, then inserts its address into the index, retrying until the index accepts
    // it. Accounting and the max-accepted-size check run only after success.
    @SuppressWarnings("checkstyle:npathcomplexity")
    @Override
    public void put(Data key, TieredStoreRecord record) {
        assert record.isPinned();
        int tidx = threadIndex();
        // Captured before insertion so a chain that grows because of this put can be detected
        // afterwards.
        int oldMaxRecordChainLength = index.getMaxRecordChainLength();
        restart:
        for (; ; ) {
            // first make sure we have a mutable record
            if (!recordProcessor.isMutable(record.getLogicalAddress(), tidx)) {
                TieredStoreRecord resolved = recordProcessor.getHybridLog()
                    .readRecordForUpdate(record.getLogicalAddress(),
                        recordAccessor.getTieredStoreSlotAccessor(), NOP_REMAPPER);
                if (resolved == Index.RETRY_RECORD) {
                    // the record could not be read, retry
                    Thread.yield();
                    refreshEpochAndState(tidx);
                    continue restart;
                }

                record = resolved;
            }

            assert recordProcessor.isMutable(record.getLogicalAddress(), tidx);
            // Expected address -1L; any non-negative status ends the loop, and -1L means retry
            // after refreshing.
            long status = index.putRaw(tidx, key, record.getLogicalAddress(), -1L, false);

            assert status != -2L;
            if (status == -1L) {
                Thread.yield();
                refreshEpochAndState(tidx);
                continue restart;
            }

            if (status >= 0L) {
                break restart;
            }

            // the record address is not valid anymore, read the record at the returned address and retry
            recordProcessor.readRecordForUpdate(-status, addressUpdater);
        }

        // Shared and local byte counters both grow by the record size, so clear and destroy can
        // later subtract the local total.
        storageInfo.addUsedMemory(record.size());
        localUsedMemory += record.size();
        storageInfo.increaseEntryCount();
        entryCostEstimator.adjustEstimateBy(entryCostEstimator.calculateValueCost(record));

        int newMaxRecordChainLength = index.getMaxRecordChainLength();
        // The assertion states that one put lengthens the longest chain by at most one; the
        // processor then recomputes its accepted record size limit.
        if (newMaxRecordChainLength > oldMaxRecordChainLength) {
            assert newMaxRecordChainLength - oldMaxRecordChainLength == 1;
            recordProcessor.adjustMaxAcceptedRecordSize();
        }
    }

    // Precondition, checked by assertion: the key's index lock is already held by this thread. It
    // either overwrites the value in place or builds a new record, swaps the index entry from the
    // old address to the new one, and moves the accounting.
    @SuppressWarnings("checkstyle:npathcomplexity")
    @Override
    public TieredStoreRecord updateRecordValue(Data key, TieredStoreRecord oldRecord, Object value) {
        assert index.tryLock(threadIndex(), key.hash64()) < 0L;

        // convert value to data in HEAP memory
        Data newValue = ess.toData(value, DataType.HEAP);

        // do in-place update if there is enough space for the new value
        // and the old record is in the mutable region
        if (oldRecord.isUpdatableInPlace(newValue)
            && recordProcessor.isMutable(oldRecord.getLogicalAddress())) {
            oldRecord.setValueSafe(newValue);
            return oldRecord;
        }

        // Stays null until the first copy is built; after that, any restart re-reads the current
        // record because the index no longer matched the old address.
        TieredStoreRecord newRecord = null;
        int tIdx = threadIndex();
        restart:
        for (; ; ) {
            if (newRecord != null) {
                // re-read the current record for the key
                oldRecord = get(key);
            }

            do {
                // Pinning keeps the old record in memory while its contents are copied into the
                // new record; the finally block releases the pin even if creation throws.
                if (recordProcessor.isInMemory(oldRecord, tIdx) && oldRecord.pin()) {
                    try {
                        assert recordProcessor.isInMemory(oldRecord, tIdx);
                        newRecord = recordFactory.newRecord(oldRecord, newValue);
                    } finally {
                        oldRecord.unpin();
                    }
                    break;
                }

                // the record is not in memory or could not be pinned, read it from the hybrid log
                oldRecord = recordProcessor.readRecordForUpdate(oldRecord.getLogicalAddress(), NOP_REMAPPER);
                if (oldRecord == Index.RETRY_RECORD) {
                    // retry record is only returned if we are unable to read the record
                    Thread.yield();
                    refreshEpochAndState(tIdx);
                    continue restart;
                }
            } while (true);

            long logicalAddress = oldRecord.getLogicalAddress();
            long newLogicalAddress = newRecord.getLogicalAddress();
            // Swaps the key's address from the old to the new record, with true as the last
            // argument; a positive status means the swap succeeded.
            long status = index
                .putRaw(tIdx, key, newLogicalAddress, logicalAddress, true);

            assert status != 0L;

            if (status > 0) {
                // Net effect is a size change: for an old record of 100 bytes and a new one of
                // 120, storageInfo and localUsedMemory each rise by 20, and the estimator moves by
                // the cost difference.
                entryCostEstimator.adjustEstimateBy(-entryCostEstimator.calculateValueCost(oldRecord));
                entryCostEstimator.adjustEstimateBy(entryCostEstimator.calculateValueCost(newRecord));
                storageInfo.removeUsedMemory(oldRecord.size());
                localUsedMemory -= oldRecord.size();
                storageInfo.addUsedMemory(newRecord.size());
                localUsedMemory += newRecord.size();

                // The old record's bytes become garbage at its former address, reported to the
                // device.
                device.onGarbage(logicalAddress, oldRecord.size());
                break restart;
            } else if (status == -1L) {
                Thread.yield();
                refreshEpochAndState(tIdx);
                continue restart;
            } else if (status != -2L && status < 0) {
                // the record address is not valid anymore, read the record at the returned address
                recordProcessor.readRecordForUpdate(-status, addressUpdater);
            }

            // start over the process...
            continue restart;
        }

        return newRecord;
    }

    // Returns null when the key is absent. Records that are pending or outside the mutable region
    // are resolved through the address updater and accepted only if the key at the resolved
    // address still matches.
    @Override
    public TieredStoreRecord get(Data key) {
        int tidx = threadIndex();
        restart:
        for (;;) {
            // The index returns the record, null when the key is absent, or the RETRY_RECORD
            // sentinel.
            TieredStoreRecord status = index.get(tidx, key);
            assert status != Index.UNEXPECTED_RECORD;

            if (status == Index.RETRY_RECORD) {
                Thread.yield();
                refreshEpochAndState(tidx);
                continue restart;
            }

            if (status == null) {
                return null;
            }

            // records that are pending or not in the mutable region are read via the address updater
            if (status.isPending() || !hybridLog.isMutable(status.getLogicalAddress())) {
                TieredStoreRecord resolved = recordProcessor.readRecordForUpdate(status.getLogicalAddress(),
                    addressUpdater);

                if (resolved == Index.RETRY_RECORD) {
                    Thread.yield();
                    refreshEpochAndState(tidx);
                    continue restart;
                }

                // Relocation can leave a different key at the resolved address; a mismatch
                // restarts the lookup from the index.
                if (keyEquals(resolved.getLogicalAddress(), resolved.address(), key)) {
                    return resolved;
                }

                // the read record has a different key, try again
                continue restart;
            }

            // if we are only reading values, and the record is mutable,
            // just return, no need to make copy or update address
            return status;
        }
    }

    // Forced lookup: an in-memory record is copied into an on-heap record, so the result does not
    // point into native memory; returns null when the key is absent.
    @Override
    public Record getSafe(Data key) {
        RecordInfo recordInfo = getNoCaching(key, true);
        if (recordInfo == null) {
            return null;
        }
        return recordInfo.getRecord();
    }

    // Unforced variant: an in-memory result is a view over native memory, and the returned object
    // is the shared recordInfo.
    public RecordInfo getNoCaching(Data key) {
        return getNoCaching(key, false);
    }

    // Resolves the key to a logical address with retries, then builds a record from device bytes
    // when the address is not in memory, or from the native address otherwise. Status 0 means
    // absent.
    private RecordInfo getNoCaching(Data key, boolean forced) {
        int tIdx = threadIndex();
        long status;
        for (; ; ) {
            status = index.getRaw(tIdx, key, -1L, false);

            assert status != -2L;

            if (status == -1L) {
                Thread.yield();
                refreshEpochAndState(tIdx);
                continue;
            }

            break;
        }

        if (status == 0) {
            return null;
        }

        assert status > 0;

        // A physical address of 0 signals that the logical address is no longer in memory.
        long ptr = recordProcessor.getHybridLog().asPhysicalAddress(status);
        // the record is not in memory, read it from the device
        if (ptr == 0) {
            byte[] buf = recordProcessor.readRecordFromDevice(status);
            Record rec = recordAccessor.newRecord(buf);
            // For device reads the recorded size is the buffer length; for in-memory records it is
            // the record's own size.
            return recordInfo.init(rec, status, buf.length);
        }

        TieredStoreRecord rec = recordProcessor.newRecord();
        // The third argument to reset is -1, as in makeRecord.
        rec.reset(ptr, status, -1);

        if (forced) {
            final Record onHeapRec = recordAccessor.newRecordFrom(rec);
            return recordInfo.init(onHeapRec, status, rec.size());
        }

        return recordInfo.init(rec, status, rec.size());
    }

    @Override
    public TieredStoreRecord getIfSameKey(Data key) {
        throw new UnsupportedOperationException("TieredStorageImpl#getIfSameKey");
    }

    // Removes the key's index entry only while it still points at the expected address, updating
    // that address when the index disagrees, then releases accounting for the given record.
    @SuppressWarnings("checkstyle:npathcomplexity")
    @Override
    public void removeRecord(Data key, TieredStoreRecord record) {
        int tIdx = threadIndex();
        long expected = record.getLogicalAddress();
        restart:
        for (;;) {
            long status = index.removeRaw(tIdx, key, expected);
            assert status != 0L;

            // A status of -1L means contention: yield, refresh and retry.
            if (status == -1L) {
                Thread.yield();
                refreshEpochAndState(tIdx);
                continue restart;
            }

            // A -2L status is answered by taking the key's current address from get and retrying
            // the removal with that address.
            if (status == -2L) {
                // read the current value and try to remove again
                TieredStoreRecord rec = get(key);
                expected = rec.getLogicalAddress();
                refreshEpochAndState(tIdx);
                continue restart;
            }

            // Other negative values are negated addresses whose records must be read and remapped
            // before the next attempt.
            if (status < 0) {
                // here, the record address is not valid anymore,
                recordProcessor.readRecordForUpdate(-status, addressUpdater);
                continue restart;
            }

            assert status >= 0;
            break;
        }

        // Accounting uses the caller's record, while garbage is reported at the address actually
        // removed.
        entryCostEstimator.adjustEstimateBy(-entryCostEstimator.calculateValueCost(record));
        int oldRecordSize = record.size();
        storageInfo.removeUsedMemory(oldRecordSize);
        localUsedMemory -= oldRecordSize;
        storageInfo.decreaseEntryCount();

        device.onGarbage(expected, oldRecordSize);
    }

    // Variant for callers that hold only the address and size, for example from getNoCaching; the
    // estimator is adjusted by the raw size rather than a computed cost.
    public void removeRecord(Data key, long logicalAddress, int size) {
        int tIdx = threadIndex();
        long expected = logicalAddress;
        restart:
        for (;;) {
            long status = index.removeRaw(tIdx, key, expected);
            assert status != 0L;

            if (status == -1L) {
                Thread.yield();
                refreshEpochAndState(tIdx);
                continue restart;
            }

            if (status == -2L) {
                // read the current value and try to remove again
                RecordInfo recordInfo = getNoCaching(key);
                expected = recordInfo.getLogicalAddress();
                refreshEpochAndState(tIdx);
                continue restart;
            }

            if (status < 0) {
                // here, the record address is not valid anymore,
                recordProcessor.readRecordForUpdate(-status, addressUpdater);
                continue restart;
            }

            assert status >= 0;
            break;
        }

        entryCostEstimator.adjustEstimateBy(-size);
        storageInfo.removeUsedMemory(size);
        localUsedMemory -= size;
        storageInfo.decreaseEntryCount();

        // Garbage is reported at the address that was actually removed, which a -2 retry may have
        // changed.
        device.onGarbage(expected, size);
    }

    // Uses getRaw with true as the last argument. Zero means absent and a positive value means
    // present. Other negatives trigger a read-only remap of the record at the negated address,
    // then a retry.
    @Override
    public boolean containsKey(Data key) {
        int tIdx = threadIndex();
        for (;;) {
            long status = index.getRaw(tIdx, key, -1L, true);
            assert status != -2L;

            if (status == -1L) {
                Thread.yield();
                refreshEpochAndState(tIdx);
                continue;
            }

            if (status >= 0) {
                return status != 0;
            }

            assert status < 0;
            // read the record at the returned address and retry
            recordProcessor.readRecordForReadOnly(-status, addressUpdater);
        }
    }

    // Each next() returns the same MapEntry reinitialized, so callers must not keep entries across
    // calls.
    @Override
    public Iterator<Map.Entry<Data, TieredStoreRecord>> mutationTolerantIterator() {
        return new CachedEntryIterator(index.iterator(threadIndex()));
    }

    // Entries come from the index without caching, as key and record pairs built by
    // IndexDependencies.newEntry.
    public Iterator<Map.Entry<Data, Record<Data>>> mapEntryNoCachingIterator() {
        return new MapEntryIterator(index.mapEntryNoCachingIterator(threadIndex()));
    }

    @Override
    public int size() {
        // Clamps the long count: an index of 3,000,000,000 entries reports Integer.MAX_VALUE.
        return (int) Math.min(index.size(), Integer.MAX_VALUE);
    }

    @Override
    public boolean isEmpty() {
        return index.size() == 0L;
    }

    // It may run on a thread outside beforeOperation and afterOperation, so it registers with the
    // epoch and state only when needed and unregisters only what it registered.
    @Override
    public void clear(boolean onShutdown) {
        boolean isRegistered = epoch.isCurrentThreadRegistered();
        int tidx;
        if (isRegistered) {
            tidx = epoch.getCurrentThreadIndex();
        } else {
            tidx = epoch.register();
            state.register(tidx);
        }

        // Counted before clearing so the same number can be taken off the shared entry count
        // afterwards.
        int entryCount = size();
        try {
            index.clear(tidx);
        } finally {
            if (!isRegistered) {
                state.unregister(tidx);
                epoch.unregister(tidx);
            }
        }

        // Shared counters drop by this storage's tracked share only, and the local counter
        // restarts at zero.
        entryCostEstimator.reset();
        storageInfo.removeEntryCount(entryCount);
        storageInfo.removeUsedMemory(localUsedMemory);
        localUsedMemory = 0;
    }

    // Stops compaction first so no compactor touches the index or log while they are closed and
    // disposed. The index is closed before the hybrid log is disposed.
    @Override
    public void destroy(boolean onShutdown) {
        compactorContext.onDestroy();
        device.terminateCompactors();

        boolean isRegistered = epoch.isCurrentThreadRegistered();
        int tidx;
        if (isRegistered) {
            tidx = epoch.getCurrentThreadIndex();
        } else {
            tidx = epoch.register();
            state.register(tidx);
        }

        int entryCount = size();
        try {
            index.close(tidx);
            hybridLog.dispose();
        } finally {
            if (!isRegistered) {
                state.unregister(tidx);
                epoch.unregister(tidx);
            }

            // Unlike in clear, accounting sits in the finally block, so shared counters are
            // corrected even if closing or disposing throws.
            entryCostEstimator.reset();
            storageInfo.removeEntryCount(entryCount);
            storageInfo.removeUsedMemory(localUsedMemory);
            localUsedMemory = 0;
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public EntryCostEstimator getEntryCostEstimator() {
        return entryCostEstimator;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setEntryCostEstimator(EntryCostEstimator estimator) {
        this.entryCostEstimator = estimator;
    }

    @Override
    public Iterable<EntryView> getRandomSamples(int sampleCount) {
        throw new UnsupportedOperationException();
    }

    // Fetches up to size keys from the cursor position without changing the caller's pointers. It
    // returns heap copies of the keys with the advanced pointers.
    @SuppressWarnings("checkstyle:magicnumber")
    @Override
    public MapKeysWithCursor fetchKeys(IterationPointer[] pointers, int size) {
        int threadIndex = threadIndex();
        // New pointers are constructed from the caller's, and the index advances these.
        IterationPointer[] result = new IterationPointer[pointers.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new IterationPointer(pointers[i]);
        }


        List<Data> keys = new ArrayList<>(size);
        for (;;) {
            // Requests only the remaining count; for size 10 with 7 keys collected, the next
            // request is 3.
            result = index.fetchEntries(threadIndex, size - keys.size(), result,
                record -> keys.add(recordProcessor.convertData(record.getKey(), DataType.HEAP)));

            // Stops on a full batch or when the pointers show nothing left, so a batch can be
            // smaller than size at the end.
            if (keys.size() >= size || !Index.isMoreToVisit(result)) {
                return new MapKeysWithCursor(keys, result);
            }

            // cooperate with other threads before fetching more
            Thread.yield();
            // Yielding and refreshing between rounds lets other threads make progress before more
            // entries are fetched.
            refreshEpochAndState(threadIndex);
        }
    }

    @SuppressWarnings("checkstyle:magicnumber")
    @Override
    public MapEntriesWithCursor fetchEntries(IterationPointer[] pointers, int size) {
        int threadIndex = threadIndex();
        IterationPointer[] result = new IterationPointer[pointers.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new IterationPointer(pointers[i]);
        }

        List<Map.Entry<Data, Data>> entries = new ArrayList<>(size);
        for (;;) {
            result = index.fetchEntries(threadIndex, size - entries.size(), result, record -> {
                Data key = recordProcessor.convertData(record.getKey(), DataType.HEAP);
                Data value = recordProcessor.convertData(record.getValue(), DataType.HEAP);
                entries.add(new AbstractMap.SimpleEntry<>(key, value));
            });

            if (entries.size() >= size || !Index.isMoreToVisit(result)) {
                return new MapEntriesWithCursor(entries, result);

            }

            // cooperate with other threads before fetching more
            Thread.yield();
            refreshEpochAndState(threadIndex);
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Data extractDataKeyFromLazy(EntryView entryView) {
        throw new UnsupportedOperationException();
    }

    // Returns the key stored in the key's current record; the lookup goes through get.
    @Override
    public Data toBackingDataKeyFormat(Data shallowJustReadData) {
        return get(shallowJustReadData).getKey();
    }

    // Must run before any storage call on this thread; threadIndex() later reads the index
    // assigned here from the epoch.
    @Override
    public void beforeOperation() {
        int threadIndex = epoch.register();
        state.register(threadIndex);
    }

    // Unregisters in reverse order of beforeOperation: state first, then the epoch.
    @Override
    public void afterOperation() {
        int threadIndex = threadIndex();
        state.unregister(threadIndex);
        epoch.unregister(threadIndex);
    }

    private int threadIndex() {
        return epoch.getCurrentThreadIndex();
    }

    // Used after each yield in retry loops so this thread's epoch and state reflect other threads'
    // progress.
    private void refreshEpochAndState(int tidx) {
        epoch.refresh(tidx);
        state.refresh(tidx);
    }

    // Compares the key stored in the record at the given logical and physical addresses with key.
    public boolean keyEquals(long logicalAddress, long physicalAddress, Data key) {
        long otherPointer = recordAccessor.readKeyAddress(logicalAddress, physicalAddress);

        return NativeMemoryDataUtil.equals(otherPointer, key);
    }

    public Index getIndex() {
        return index;
    }

    public TieredStoreRecordProcessor getRecordProcessor() {
        return recordProcessor;
    }

    public State getState() {
        return state;
    }

    /**
     * Implements dependencies required by Index.
     */
    public static class IndexDependencies implements Index.Dependencies {
        /**
         * Atomic updates on the volatile field let concurrent allocations and frees keep the
         * bucket byte count exact.
         */
        private static final AtomicLongFieldUpdater<IndexDependencies> MEMORY_CONSUMPTION_BYTES =
            AtomicLongFieldUpdater.newUpdater(IndexDependencies.class, "memoryConsumptionBytes");
        private final TieredStoreRecordProcessor recordProcessor;
        private final TieredStoreRecordAccessor recordAccessor;
        private final AddressRemapper<TieredStoreRecord> addressRemapper;
        private final MemoryAllocator allocator;
        private final EnterpriseSerializationService ess;
        /**
         * Net native bytes held by bucket allocations; onDispose expects it to be zero.
         */
        private volatile long memoryConsumptionBytes;

        public IndexDependencies(TieredStoreRecordProcessor recordProcessor,
                                 TieredStoreRecordAccessor recordAccessor,
                                 AddressRemapper<TieredStoreRecord> addressRemapper,
                                 MemoryAllocator allocator,
                                 EnterpriseSerializationService ess) {
            this.recordProcessor = recordProcessor;
            this.recordAccessor = recordAccessor;
            this.allocator = allocator;
            this.ess = ess;
            this.addressRemapper = addressRemapper;
        }

        @SuppressWarnings("checkstyle:magicnumber")
        @Override
        public long allocateBuckets(long size) {
            // Each bucket takes 128 bytes: a request for 4 buckets allocates 512 bytes and adds
            // 512 to the count.
            long addr = allocator.allocate(size * 128);
            MEMORY_CONSUMPTION_BYTES.addAndGet(this, size * 128);
            return addr;
        }

        @SuppressWarnings("checkstyle:magicnumber")
        @Override
        public void freeBuckets(long address, long size) {
            // The bucket count passed here must match the one given when the block was allocated,
            // or the free size and the count both go wrong.
            allocator.free(address, size * 128);
            MEMORY_CONSUMPTION_BYTES.addAndGet(this, -size * 128);
        }

        @Override
        public long physicalAddress(long logicalAddress) {
            return recordProcessor.getHybridLog().asPhysicalAddress(logicalAddress);
        }

        /**
         * Returns 0 for addresses outside the mutable region, so callers treat them as not
         * directly writable.
         */
        @Override
        public long physicalAddressForUpdate(long logicalAddress) {
            HybridLog log = recordProcessor.getHybridLog();
            if (!log.isMutable(logicalAddress)) {
                return 0L;
            }

            return log.asPhysicalAddress(logicalAddress);
        }

        /**
         * Returns the record's logical address after the read, or -1L when the read must be
         * retried.
         */
        @Override
        public long readRecordForUpdate(long logicalAddress) {
            TieredStoreRecord record = recordProcessor.readRecordForUpdate(logicalAddress, NOP_REMAPPER);
            if (record == Index.RETRY_RECORD) {
                return -1L;
            }

            return record.getLogicalAddress();
        }

        /**
         * Like readRecordForUpdate, but reads read-only and applies the storage's remapper.
         */
        @Override
        public long readRecordAndDoRemapping(long logicalAddress) {
            TieredStoreRecord record = recordProcessor.readRecordForReadOnly(logicalAddress, addressRemapper);
            if (record == Index.RETRY_RECORD) {
                return -1L;
            }

            return record.getLogicalAddress();
        }

        @Override
        public byte[] readRecordFromDevice(long logicalAddress) {
            return recordProcessor.readRecordFromDevice(logicalAddress);
        }

        @Override
        public boolean pinRecordForUpdate(long logicalAddress) {
            return recordProcessor.getHybridLog().pinAddress(logicalAddress, PinType.WRITE);
        }

        @Override
        public void unpinRecord(long logicalAddress) {
            recordProcessor.getHybridLog().unpinAddress(logicalAddress, PinType.WRITE);
        }

        @SuppressWarnings("checkstyle:magicnumber")
        @Override
        public TieredStoreRecord makeRecord(long physicalAddress, long logicalAddress) {
            TieredStoreRecord record = recordProcessor.newRecord();
            record.reset(physicalAddress, logicalAddress, -1);
            return record;
        }

        @Override
        public Map.Entry<Data, Record<Data>> newEntry(byte[] bytes) {
            return recordProcessor.newEntry(bytes);
        }

        @Override
        public Map.Entry<Data, Record<Data>> newEntry(TieredStoreRecord record) {
            return recordProcessor.newEntry(record);
        }

        @Override
        public Data newKey(byte[] record) {
            return recordProcessor.newKey(record);
        }

        /**
         * Fills target with the key's 64-bit hash in value1 and the next record address in the
         * chain in value2, reading the bytes from the device when the record is not in memory.
         */
        @Override
        public void keyHashAndNext(long logicalRecord, Index.LongPair target) {
            long ptr = physicalAddress(logicalRecord);
            if (ptr == 0) {
                // the record is not in memory, read it from the device
                byte[] buf = recordProcessor.readRecordFromDevice(logicalRecord);
                target.value1 = UnguardedTieredStoreRecordAccessor.keyHash64(buf);
                target.value2 = UnguardedTieredStoreRecordAccessor.getNextRecordAddress(buf);
                return;
            }

            HybridLogDirectAccessor directAccessor = recordAccessor.getHybridLog().accessor();
            // Access is checked against both addresses before native memory is read.
            directAccessor.verifyAccess(logicalRecord, ptr);

            long keyPointer = recordAccessor.readKeyAddress(logicalRecord, ptr);
            target.value1 = NativeMemoryDataUtil.hash64(keyPointer);
            target.value2 = recordAccessor.getNextRecordAddress(logicalRecord, ptr);
        }

        @Override
        public long keyHash(long logicalRecord, long physicalAddress) {
            long keyPointer = recordAccessor.readKeyAddress(logicalRecord, physicalAddress);
            return NativeMemoryDataUtil.hash64(keyPointer);
        }

        /**
         * Only mutable records may be marked reachable; any other address throws
         * IllegalStateException.
         */
        @Override
        public void markAsReachable(long logicalRecord) {
            if (!isMutable(logicalRecord)) {
                throw new IllegalStateException("only records in mutable region can be marked as reachable.");
            }

            recordAccessor.setNotDummy(logicalRecord);
        }

        /**
         * Clears reachability by marking the record as a dummy, but only inside the mutable
         * region.
         */
        @Override
        public void markAsNotReachable(long logicalRecord) {
            // records outside the mutable region are left as they are
            if (!isMutable(logicalRecord)) {
                return;
            }

            recordAccessor.setDummy(logicalRecord);
        }

        /**
         * Addresses at or below the head are rejected without asking the processor: with head
         * 1000, address 1000 is not mutable.
         */
        private boolean isMutable(long logicalRecord) {
            // quick global check
            HybridLogImpl hybridLog = (HybridLogImpl) recordProcessor.getHybridLog();
            if (hybridLog.headAddress() >= logicalRecord) {
                return false;
            }

            return recordProcessor.isMutable(logicalRecord);
        }

        @Override
        public EnterpriseSerializationService serializationService() {
            return ess;
        }

        @Override
        public TieredStoreRecordAccessor recordAccessor() {
            return recordAccessor;
        }

        /**
         * Checks through Invariants that every allocated bucket byte was freed by the time the
         * index is disposed.
         */
        @Override
        public void onDispose() {
            long unreleasedNativeMemory = MEMORY_CONSUMPTION_BYTES.get(this);
            Invariants.equals(0L, unreleasedNativeMemory,
                "Index has been disposed, native memory consumption by "
                    + "this Index instance should be zero. Is there a memory leak?");
        }

        /**
         * Segment pinning is delegated to the device that backs the hybrid log.
         */
        @Override
        public void pinSegment(int minAliveSegment) {
            Device device = ((HybridLogImpl) recordAccessor.getHybridLog()).getDevice();
            device.pinSegment(minAliveSegment);
        }

        @Override
        public void unpinSegment(int minAliveSegment) {
            Device device = ((HybridLogImpl) recordAccessor.getHybridLog()).getDevice();
            device.unpinSegment(minAliveSegment);
        }

        @Override
        public int segmentNoOf(long logicalAddress) {
            return ((HybridLogImpl) recordAccessor.getHybridLog()).getDevice().segmentNoOf(logicalAddress);
        }
    }

    // Wraps an index iterator and returns one reused MapEntry per step; the thread index is
    // captured at creation.
    private class CachedEntryIterator implements Iterator<Map.Entry<Data, TieredStoreRecord>>, NotifiableIterator {
        private final MapEntry entry = new MapEntry();
        private final Index.Iterator it;
        private int tidx;

        CachedEntryIterator(Index.Iterator it) {
            this.it = it;
            this.tidx = threadIndex();
        }

        @Override
        public boolean hasNext() {
            return it.hasNext(tidx);
        }

        @Override
        public Map.Entry<Data, TieredStoreRecord> next() {
            TieredStoreRecord rec = it.next(tidx);
            return entry.init(rec);
        }

        /**
         * Refreshes the captured thread index, so iteration can resume on a different registered
         * thread.
         */
        @Override
        public void onBeforeIteration() {
            this.tidx = threadIndex();
        }
    }

    // Same thread index handling as CachedEntryIterator, but the entries come straight from the
    // index's no-caching iterator.
    private class MapEntryIterator implements Iterator<Map.Entry<Data, Record<Data>>>, NotifiableIterator {
        private final Index.MapEntryNoCachingIterator it;

        private int tidx;

        MapEntryIterator(Index.MapEntryNoCachingIterator it) {
            this.it = it;
            this.tidx = threadIndex();
        }

        @Override
        public boolean hasNext() {
            return it.hasNext(tidx);
        }

        @Override
        public Map.Entry<Data, Record<Data>> next() {
            return it.next(tidx);
        }

        @Override
        public void onBeforeIteration() {
            this.tidx = threadIndex();
        }
    }

    /**
     * Reusable key-value view over a record.
     */
    protected static class MapEntry implements Map.Entry<Data, TieredStoreRecord> {
        /**
         * The record exposed by this entry; init replaces it, so the same object represents a
         * different entry after each call.
         */
        private TieredStoreRecord record;

        protected MapEntry init(TieredStoreRecord rec) {
            this.record = rec;
            return this;
        }

        @Override
        public Data getKey() {
            return record.getKey();
        }

        @Override
        public TieredStoreRecord getValue() {
            return record;
        }

        /**
         * Replaces only the record in this view; storage itself is unchanged.
         */
        @Override
        public TieredStoreRecord setValue(TieredStoreRecord value) {
            TieredStoreRecord oldValue = record;
            record = value;
            return oldValue;
        }
    }

    // Read by the index's remapper lambda each time it remaps, which lets the index be built
    // before addressUpdater is set.
    AddressRemapper<TieredStoreRecord> getAddressRemapper() {
        return addressUpdater;
    }

    public HybridLogImpl getHybridLog() {
        return hybridLog;
    }

    // reusable Record Info class

    static class RecordInfo {
        private Record record;
        private int size;
        private long logicalAddress;

        /**
         * Overwrites all fields and returns this same instance. The size is the device buffer
         * length for records read from the device, and the record size otherwise.
         */
        RecordInfo init(Record record, long logicalAddress, int size) {
            this.record = record;
            this.size = size;
            this.logicalAddress = logicalAddress;
            return this;
        }

        Record getRecord() {
            return record;
        }

        long getLogicalAddress() {
            return logicalAddress;
        }

        int getSize() {
            return size;
        }

    }
}

package com.hazelcast.map.impl.recordstore;

import com.hazelcast.internal.hidensity.HiDensityStorageInfo;
import com.hazelcast.internal.hidensity.impl.TieredStoreRecordProcessor;
import com.hazelcast.internal.iteration.IterationPointer;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.DataType;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.State;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.internal.tstore.service.TieredStoreUser;
import com.hazelcast.internal.tstore.service.impl.TieredStoreServiceImpl;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.map.impl.EnterpriseMapContainer;
import com.hazelcast.map.impl.iterator.MapKeysWithCursor;
import com.hazelcast.map.impl.operation.steps.engine.Step;
import com.hazelcast.map.impl.record.TieredStoreRecord;
import com.hazelcast.map.impl.record.TieredStoreRecordAccessor;
import com.hazelcast.map.impl.record.TieredStoreRecordFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The record store of a tiered map in one partition. Its entries are the records of a
 * {@link TieredStorageImpl} over the partition's hybrid log, which the tiered store service
 * creates on the device of the map's disk tier.
 * <p>
 * Each operation runs as one operation on the storage: between
 * {@link TieredStorageImpl#beforeOperation()} and {@link TieredStorageImpl#afterOperation()}, on
 * the thread that calls it. An operation that changes an entry holds the lock of its key until it
 * ends.
 */
public class EnterpriseTieredRecordStore implements RecordStore {

    private static final ILogger LOGGER = Logger.getLogger(EnterpriseTieredRecordStore.class);

    private final int partitionId;
    private final Epoch epoch;
    private final EnterpriseMapContainer mapContainer;
    private final EnterpriseSerializationService ess;
    private final TieredStoreServiceImpl tieredStoreService;
    private final TieredStoreRecordFactory recordFactory;
    private final TieredStorageImpl storage;

    public EnterpriseTieredRecordStore(EnterpriseMapContainer mapContainer, int partitionId,
                                       TieredStoreServiceImpl tieredStoreService,
                                       EnterpriseSerializationService ess) {
        this.mapContainer = mapContainer;
        this.partitionId = partitionId;
        this.tieredStoreService = tieredStoreService;
        this.ess = ess;

        // The log is created on the device first. The compaction manager looked up through the
        // supplier below exists only after that.
        HybridLog hybridLog = tieredStoreService.createHybridLog(TieredStoreUser.MAP, mapContainer, partitionId);
        this.epoch = tieredStoreService.getEpoch(mapContainer, partitionId);
        TieredStoreRecordProcessor recordProcessor =
                new TieredStoreRecordProcessor(ess, new TieredStoreRecordAccessor(hybridLog));
        this.recordFactory = new TieredStoreRecordFactory(mapContainer, recordProcessor);
        // the device's compaction manager exists once the log is created on the device
        String deviceName = mapContainer.getMapConfig().getTieredStoreConfig().getDiskTierConfig().getDeviceName();
        this.storage = new TieredStorageImpl(new TStoreUserId(TieredStoreUser.MAP, mapContainer.getName()), partitionId,
                recordFactory, epoch, ess.getMemoryManager(), true, new HiDensityStorageInfo(),
                () -> tieredStoreService.getOrNullCompactionManager(deviceName),
                tieredStoreService.getNode().getProperties());
        // Paired with onHybridLogDisposed in destroy.
        tieredStoreService.getMetrics().onHybridLogCreated(storage.getHybridLog());
    }

    /**
     * Sets the value of the key.
     *
     * @return the previous value of the key, or {@code null} if it had none
     */
    public Object put(Object key, Object value) {
        // The key is serialized before the operation begins, so a serialization failure never
        // reaches afterOperation.
        Data dataKey = toHeapData(key);
        storage.beforeOperation();
        try {
            // The lock is not released in this method. It is held until the operation ends.
            lockKey(dataKey);
            // The lookup follows the lock, so no other locking operation can change the entry
            // between this get and the put or update.
            TieredStoreRecord record = storage.get(dataKey);
            if (record == null) {
                // the new record is pinned until the storage has linked it
                TieredStoreRecord newRecord = recordFactory.newRecord(dataKey, value);
                try {
                    storage.put(dataKey, newRecord);
                } finally {
                    // Unpinned in finally, so a failing put does not leave the record pinned.
                    newRecord.unpin();
                }
                return null;
            }
            // The old value is deserialized before the update, because in the mutable region the
            // update may overwrite the value in place.
            Object oldValue = ess.toObject(record.getValue());
            storage.updateRecordValue(dataKey, record, value);
            return oldValue;
        } finally {
            storage.afterOperation();
        }
    }

    /**
     * @return the value of the key, or {@code null} if it has none
     */
    public Object get(Object key) {
        Data dataKey = toHeapData(key);
        storage.beforeOperation();
        try {
            // Reads take no key lock.
            TieredStoreRecord record = storage.get(dataKey);
            return record == null ? null : ess.toObject(record.getValue());
        } finally {
            storage.afterOperation();
        }
    }

    /**
     * Removes the entry of the key.
     *
     * @return the removed value, or {@code null} if the key had no entry
     */
    public Object remove(Object key) {
        Data dataKey = toHeapData(key);
        storage.beforeOperation();
        try {
            lockKey(dataKey);
            TieredStoreRecord record = storage.get(dataKey);
            if (record == null) {
                return null;
            }
            // Deserialized before removal, while the record is still readable.
            Object oldValue = ess.toObject(record.getValue());
            storage.removeRecord(dataKey, record);
            return oldValue;
        } finally {
            storage.afterOperation();
        }
    }

    public int size() {
        return storage.size();
    }

    /**
     * Fetches at least {@code size} keys, if so many are left, from where the pointers stand. The
     * first call passes {@code new IterationPointer[]{new IterationPointer(Integer.MAX_VALUE, -1)}};
     * each next call passes the pointers of the previous result, until
     * {@link Index#isMoreToVisit(IterationPointer[])} is false for them.
     */
    public MapKeysWithCursor fetchKeys(IterationPointer[] pointers, int size) {
        storage.beforeOperation();
        try {
            return storage.fetchKeys(pointers, size);
        } finally {
            storage.afterOperation();
        }
    }

    /**
     * Runs the steps the storage adds to the operations of the partition, as the host's step
     * engine does after an operation, each chain of steps as one operation. With the partition
     * compactor, a run compacts one time slice of the segment with the most garbage, once the
     * garbage of the partition exceeds the threshold of the device.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void runCustomSteps() {
        // All steps are collected before any of them runs, so each chain runs in an operation of
        // its own.
        List<Step> steps = new ArrayList<>();
        storage.collectCustomSteps(steps::add);
        for (Step step : steps) {
            // Each chain gets its own beforeOperation and afterOperation pair, so the thread
            // refreshes its epoch between chains.
            storage.beforeOperation();
            try {
                // A chain ends when nextStep returns null.
                while (step != null) {
                    step.runStep(storage);
                    step = step.nextStep(storage);
                }
            } finally {
                storage.afterOperation();
            }
        }
    }

    /**
     * Stops the compaction of the partition and disposes the index and the hybrid log, whose
     * device directory is deleted.
     */
    public void destroy() {
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("Destroying the record store of map '" + mapContainer.getName() + "' in partition "
                    + partitionId);
        }
        try {
            storage.destroy(false);
        } finally {
            // In finally, so the log is counted as disposed even if destroying the storage throws.
            tieredStoreService.getMetrics().onHybridLogDisposed(storage.getHybridLog());
        }
    }

    public State getState() {
        return storage.getState();
    }

    public Index getIndex() {
        return storage.getIndex();
    }

    public TieredStoreRecordProcessor getRecordProcessor() {
        return storage.getRecordProcessor();
    }

    private Data toHeapData(Object key) {
        return ess.toData(key, DataType.HEAP);
    }

    /**
     * Locks the key for the current operation, waiting while another thread holds it.
     */
    private void lockKey(Data key) {
        // Callers call this after beforeOperation, so the current thread has an epoch index to
        // lock with.
        storage.getIndex().tryLock(epoch.getCurrentThreadIndex(), key.hash64());
    }
}

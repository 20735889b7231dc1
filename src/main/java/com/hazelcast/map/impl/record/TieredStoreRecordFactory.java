package com.hazelcast.map.impl.record;

import com.hazelcast.internal.hidensity.impl.TieredStoreRecordProcessor;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.DataType;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.map.impl.EnterpriseMapContainer;

/**
 * Creates the records of a map partition in its hybrid log. A record is written into a slot
 * allocated at the tail of the log, as a dummy: it becomes reachable once the storage links it
 * into the index.
 */
public class TieredStoreRecordFactory {

    private final ILogger logger = Logger.getLogger(TieredStoreRecordFactory.class);

    private final EnterpriseMapContainer mapContainer;
    private final TieredStoreRecordProcessor recordProcessor;
    private final TieredStoreRecordAccessor recordAccessor;

    public TieredStoreRecordFactory(EnterpriseMapContainer mapContainer, TieredStoreRecordProcessor recordProcessor) {
        this.mapContainer = mapContainer;
        this.recordProcessor = recordProcessor;
        this.recordAccessor = recordProcessor.getRecordAccessor();
    }

    public EnterpriseMapContainer getMapContainer() {
        return mapContainer;
    }

    public TieredStoreRecordProcessor getRecordProcessor() {
        return recordProcessor;
    }

    /**
     * Creates the record of a new entry. The record is returned pinned, so it stays in memory until
     * the storage has linked it: the caller unpins it after {@code Storage#put}.
     */
    public TieredStoreRecord newRecord(Data key, Object value) {
        Data dataValue = recordProcessor.toData(value, DataType.HEAP);
        // The size is computed once, outside the loop, because the key and the value do not change
        // between attempts.
        int recordSize = recordProcessor.recordSize(key, dataValue, 0);
        // Each failed pin leaves a dummy slot behind, so the log grows by one record size per
        // retry until a pin succeeds.
        for (;;) {
            TieredStoreRecord record = recordProcessor.newPreparedRecord(recordSize);
            // The slot is written before the pin: its page is not flushed before this thread
            // refreshes its epoch, and an iterator needs the size of every allocated slot.
            recordAccessor.writeNewRecord(record, key, dataValue);
            if (record.pin()) {
                return record;
            }
            // The page is being released since the slot was allocated. The written slot stays
            // behind as a dummy.
            if (logger.isFineEnabled()) {
                logger.fine("Could not pin the new " + record + ", allocating another slot");
            }
        }
    }

    /**
     * Creates a record with the key of the old record and the new value. The old record must be in
     * memory and stay there during the call, e.g. by being pinned. The new record is not pinned: the
     * caller links it before it refreshes its epoch, so it is still mutable then.
     */
    public TieredStoreRecord newRecord(TieredStoreRecord oldRecord, Data newValue) {
        // The key is read from the old record's bytes, which is why the old record must stay in
        // memory during the call.
        Data key = oldRecord.getKey();
        TieredStoreRecord record = recordProcessor.newPreparedRecord(recordProcessor.recordSize(key, newValue, 0));
        recordAccessor.writeNewRecord(record, key, newValue);
        return record;
    }
}

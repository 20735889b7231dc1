package com.hazelcast.map.impl.record;

import com.hazelcast.internal.memory.MemoryAddressTranslator;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.tstore.hybridlog.InMemorySlotAccessor;
import com.hazelcast.internal.tstore.index.Index;

/**
 * Gives the hybrid log and its iterators access to the records of a map partition. A prepared
 * slot is already the record handed to the caller: a view over the address the translator
 * resolved, which for an iterator may lie in a page it cached from the device.
 */
public class TieredStoreSlotAccessor implements InMemorySlotAccessor<TieredStoreRecord, TieredStoreRecord> {

    private final TieredStoreRecordAccessor recordAccessor;

    public TieredStoreSlotAccessor(TieredStoreRecordAccessor recordAccessor) {
        this.recordAccessor = recordAccessor;
    }

    @Override
    public TieredStoreRecord prepare(long slotLogicalAddress, MemoryAddressTranslator translator) {
        // The record view is placed at the physical address the translator gives for the logical
        // one, and also keeps the logical address.
        return recordAccessor.newRecord().reset(translator.asPhysicalAddress(slotLogicalAddress), slotLogicalAddress, -1);
    }

    @Override
    public int size(TieredStoreRecord preparedSlot) {
        return preparedSlot.size();
    }

    /**
     * A dummy record was never linked into a chain of the index, or was unlinked while it was
     * still mutable, so no one can reach it. A record unlinked later keeps its flag as it was
     * flushed; the index tells about it.
     */
    @Override
    public boolean isAlive(TieredStoreRecord preparedSlot) {
        // The flag is read from the record's own memory, so a record unlinked after it became
        // immutable still reports alive here.
        return !TieredStoreRecordAccessor.isDummy(preparedSlot.address());
    }

    @Override
    public TieredStoreRecord asEntry(TieredStoreRecord preparedSlot) {
        return preparedSlot;
    }

    /**
     * Records carry no lock: a record is written whole before the index can reach it, and its value
     * is overwritten in place only in the mutable region, which is neither flushed nor compacted.
     */
    @Override
    public boolean lock(TieredStoreRecord preparedSlot) {
        // Always succeeds, so unlock has nothing to undo.
        return true;
    }

    @Override
    public void unlock(TieredStoreRecord preparedSlot) {
    }

    @Override
    public TieredStoreRecord retryStatus() {
        return Index.RETRY_RECORD;
    }

    /**
     * The status the index gives when the caller has to refresh its epoch and retry.
     */
    @Override
    public long retryRawStatus() {
        return -1L;
    }

    @Override
    public Data readValue(byte[] record) {
        return UnguardedTieredStoreRecordAccessor.readValue(record);
    }

    /**
     * The header of a record: the next record address, the size and the flags.
     */
    @Override
    public int headerSize() {
        // The key starts right after the header, so the header size is the key offset: 16 bytes,
        // made of the next address (8), the size (4) and the flags (4).
        return UnguardedTieredStoreRecordAccessor.KEY_OFFSET;
    }

    @Override
    public int length(byte[] chunkPart) {
        // The size field covers the whole record, padding included. The chunk part must hold at
        // least the first 12 bytes.
        return UnguardedTieredStoreRecordAccessor.getSize(chunkPart);
    }
}

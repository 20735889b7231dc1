package com.hazelcast.map.impl.record;

import com.hazelcast.internal.memory.MemoryBlock;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.impl.HeapData;
import com.hazelcast.internal.serialization.impl.NativeMemoryData;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.hybridlog.impl.TStoreUtil;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.Supplier;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;
import static com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor.DUMMY_FLAG;
import static com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor.FLAGS_OFFSET;
import static com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor.KEY_OFFSET;
import static com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor.NEXT_OFFSET;
import static com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor.SIZE_OFFSET;

/**
 * Reads and writes the records of the hybrid log of one map partition (the layout is described
 * at {@link UnguardedTieredStoreRecordAccessor}). Records are addressed by their logical
 * addresses; the methods taking a physical address too expect the caller to have resolved it.
 * <p>
 * A record lives until the segment holding it is compacted: it cannot be freed on its own. A new
 * record is written as a dummy, i.e. as not reachable, and the index marks it reachable when it
 * links the record into a chain.
 */
public class TieredStoreRecordAccessor {

    private final HybridLog hybridLog;
    /**
     * Made once, so every caller is handed the same supplier instance.
     */
    private final Supplier<HybridLog> hybridLogSupplier = this::getHybridLog;
    private final TieredStoreSlotAccessor slotAccessor = new TieredStoreSlotAccessor(this);
    private final TieredStoreChunkAccessor chunkAccessor = new TieredStoreChunkAccessor();

    public TieredStoreRecordAccessor(HybridLog hybridLog) {
        this.hybridLog = hybridLog;
    }

    public HybridLog getHybridLog() {
        return hybridLog;
    }

    public Supplier<HybridLog> getHybridLogSupplier() {
        return hybridLogSupplier;
    }

    public TieredStoreSlotAccessor getTieredStoreSlotAccessor() {
        return slotAccessor;
    }

    public TieredStoreChunkAccessor getTieredStoreChunkAccessor() {
        return chunkAccessor;
    }

    /**
     * @return the size of a record holding the key, the value and the metadata, aligned to 8 bytes
     */
    public int recordSize(Data key, Data value, int metadataSize) {
        // For example, a sum of 45 bytes takes 48 in the log.
        return TStoreUtil.padTo8Bytes(KEY_OFFSET + key.totalSize() + value.totalSize() + metadataSize);
    }

    /**
     * Writes the header, the key and the value of a new record into the slot the record points
     * to. The record is not linked to any chain and is marked as a dummy.
     */
    void writeNewRecord(TieredStoreRecord record, Data key, Data value) {
        long address = record.address();
        // A new record has no successor in any chain yet.
        AMEM.putLong(address + NEXT_OFFSET, 0L);
        // The record must have been reset with its real size first; with a negative size, size()
        // would read this header before it is written.
        AMEM.putInt(address + SIZE_OFFSET, record.size());
        // Written as a dummy so that the record counts as unreachable until the index links it.
        AMEM.putInt(address + FLAGS_OFFSET, DUMMY_FLAG);
        writeData(address + KEY_OFFSET, key);
        // The value is placed right after the key, where valueAddress() looks for it.
        writeData(address + KEY_OFFSET + key.totalSize(), value);
    }

    /**
     * Copies the serialized form of the data to the address.
     */
    static void writeData(long address, Data data) {
        // Native data is copied off-heap directly, without a byte array in between; in both cases
        // totalSize bytes are written.
        if (data instanceof NativeMemoryData) {
            AMEM.copyMemory(((NativeMemoryData) data).address(), address, data.totalSize());
        } else {
            byte[] bytes = data.toByteArray();
            AMEM.copyFromByteArray(bytes, 0, address, bytes.length);
        }
    }

    /**
     * Records are told apart by their logical addresses.
     */
    public boolean isEqual(long address, TieredStoreRecord record) {
        // The physical address of a record changes as it moves between memory and the device, so
        // only the logical one identifies it.
        return address == record.getLogicalAddress();
    }

    public boolean isEqual(long address1, long address2) {
        return address1 == address2;
    }

    /**
     * @param address the logical address of the record
     * @return a view over the record; a pending one if the record is not in memory
     */
    public TieredStoreRecord read(long address) {
        // A size of -1 lets the view read its size from the header on first use.
        return newRecord().reset(hybridLog.asPhysicalAddress(address), address, -1);
    }

    /**
     * These all throw, because single records are never freed: compaction frees whole segments.
     */
    public long dispose(long address) {
        throw new UnsupportedOperationException("Tiered store record is disposed on compaction");
    }

    public long dispose(TieredStoreRecord record) {
        throw new UnsupportedOperationException("Tiered store record is disposed on compaction");
    }

    public long disposeValue(TieredStoreRecord record) {
        throw new UnsupportedOperationException("Tiered store record is disposed on compaction");
    }

    public long disposeData(NativeMemoryData data) {
        throw new UnsupportedOperationException("Dispose is not supported for the hybrid log");
    }

    public long disposeData(long address) {
        throw new UnsupportedOperationException("Dispose is not supported for the hybrid log");
    }

    public TieredStoreRecord newRecord() {
        return new TieredStoreRecord(this);
    }

    /**
     * @param record the bytes of a record read from the device
     * @return an on-heap copy of the record
     */
    public Record<Data> newRecord(byte[] record) {
        return new OnHeapRecord(UnguardedTieredStoreRecordAccessor.readValue(record));
    }

    /**
     * @return an on-heap copy of the record, which stays valid when the record leaves memory
     */
    public Record<Data> newRecordFrom(TieredStoreRecord record) {
        // The value bytes are copied so the copy outlives the record's page.
        return new OnHeapRecord(new HeapData(record.getValue().toByteArray()));
    }

    /**
     * @param record the bytes of a record read from the device
     * @return the on-heap key and record
     */
    public Map.Entry<Data, Record<Data>> newEntry(byte[] record) {
        return new AbstractMap.SimpleImmutableEntry<>(newKey(record), newRecord(record));
    }

    /**
     * @return the key and the record copied on-heap
     */
    public Map.Entry<Data, Record<Data>> newEntry(TieredStoreRecord record) {
        return new AbstractMap.SimpleImmutableEntry<>(new HeapData(record.getKey().toByteArray()),
                newRecordFrom(record));
    }

    /**
     * @param record the bytes of a record read from the device
     * @return the on-heap key of the record
     */
    public Data newKey(byte[] record) {
        return UnguardedTieredStoreRecordAccessor.readKey(record);
    }

    public NativeMemoryData readData(long valueAddress) {
        return new NativeMemoryData(valueAddress, Integer.BYTES + AMEM.getInt(valueAddress));
    }

    public Object readValue(TieredStoreRecord record) {
        return record.getValue();
    }

    public long readValueAddress(TieredStoreRecord record) {
        return record.valueAddress();
    }

    public void setValueAddress(TieredStoreRecord record, long address) {
        throw new UnsupportedOperationException("The value of a tiered store record is stored within the record");
    }

    public void setValue(TieredStoreRecord record, Data value) {
        record.setValueSafe(value);
    }

    public long getSize(MemoryBlock memoryBlock) {
        return memoryBlock.size();
    }

    /**
     * @param address the logical address of a record
     * @return the size of the record, or {@code acc} if the record is not in memory
     */
    public long getSize(long address, long acc) {
        long physicalAddress = hybridLog.asPhysicalAddress(address);
        // A physical address of 0 means the record is not in memory, so the header cannot be read.
        return physicalAddress > 0L ? AMEM.getInt(physicalAddress + SIZE_OFFSET) : acc;
    }

    public boolean isInMemory(TieredStoreRecord record) {
        return hybridLog.isInMemory(record.getLogicalAddress());
    }

    public boolean isInMemory(TieredStoreRecord record, int threadIndex) {
        return hybridLog.isInMemory(record.getLogicalAddress(), threadIndex);
    }

    public long readKeyAddress(long logicalAddress, long physicalAddress) {
        return physicalAddress + KEY_OFFSET;
    }

    public long getNextRecordAddress(long logicalAddress, long physicalAddress) {
        // Volatile, as other threads walk the chain while a link is being set.
        return AMEM.getLongVolatile(physicalAddress + NEXT_OFFSET);
    }

    public void setNextRecordAddress(long logicalAddress, long physicalAddress, long nextLogicalAddress) {
        // Volatile, so a reader that sees the new link also sees the record written before it.
        AMEM.putLongVolatile(physicalAddress + NEXT_OFFSET, nextLogicalAddress);
    }

    /**
     * Marks the record as not reachable from the index. The record must be in memory; the mark
     * reaches the device only if the record is still in the mutable region, as its page is not
     * flushed before that.
     */
    public void setDummy(TieredStoreRecord record) {
        setFlags(record.address(), true);
    }

    public void setDummy(long logicalAddress) {
        setFlags(hybridLog.asPhysicalAddress(logicalAddress), true);
    }

    public void setNotDummy(long logicalAddress) {
        setFlags(hybridLog.asPhysicalAddress(logicalAddress), false);
    }

    private static void setFlags(long physicalAddress, boolean dummy) {
        // The flags can only be changed in memory; 0 means the record is not there.
        assert physicalAddress > 0L : physicalAddress;
        long flagsAddress = physicalAddress + FLAGS_OFFSET;
        // Read-modify-write keeps the flag bits other than the dummy one.
        int flags = AMEM.getInt(flagsAddress);
        AMEM.putInt(flagsAddress, dummy ? flags | DUMMY_FLAG : flags & ~DUMMY_FLAG);
    }

    static boolean isDummy(long physicalAddress) {
        return (AMEM.getInt(physicalAddress + FLAGS_OFFSET) & DUMMY_FLAG) != 0;
    }

    /**
     * A copy of a record's value on the heap.
     */
    private static final class OnHeapRecord implements Record<Data> {
        private final Data value;

        OnHeapRecord(Data value) {
            this.value = value;
        }

        @Override
        public Data getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "OnHeapRecord{value=" + value + '}';
        }
    }
}

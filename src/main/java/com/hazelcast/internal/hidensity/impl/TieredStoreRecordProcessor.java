/*
 * Connects HiDensity record handling to a tiered store backed by a hybrid log. New records are
 * allocated in the hybrid log. Existing records are read by logical address, either from memory or
 * from the device, and most record and data operations are passed to a TieredStoreRecordAccessor.
 * Serialization goes through the enterprise serialization service, which builds native or heap
 * data depending on the DataType. The only mutable state is the size limit for new records: it
 * starts at half the log's maximum record size and is halved on demand. Freeing single blocks,
 * deferred disposal and used-memory accounting are not supported, and those methods throw.
 */
package com.hazelcast.internal.hidensity.impl;

import com.hazelcast.internal.hidensity.HiDensityRecordProcessor;
import com.hazelcast.internal.memory.MemoryAllocator;
import com.hazelcast.internal.memory.MemoryBlock;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.DataType;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;
import com.hazelcast.internal.serialization.impl.HeapData;
import com.hazelcast.internal.serialization.impl.NativeMemoryData;
import com.hazelcast.internal.tstore.TStoreException;
import com.hazelcast.internal.tstore.compaction.ToHumanReadable;
import com.hazelcast.internal.tstore.hybridlog.AddressRemapper;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.hybridlog.impl.TStoreUtil;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.map.impl.record.TieredStoreChunkAccessor;
import com.hazelcast.map.impl.record.TieredStoreRecord;
import com.hazelcast.map.impl.record.TieredStoreRecordAccessor;
import com.hazelcast.map.impl.record.TieredStoreSlotAccessor;

import java.util.Map;
import java.util.function.Supplier;

public class TieredStoreRecordProcessor implements HiDensityRecordProcessor<TieredStoreRecord> {

    /**
     * Returns the new address unchanged, so any move the hybrid log makes during a read is
     * accepted as is. The caller's own remapper is applied only afterwards, in readRecord.
     */
    public static final AddressRemapper<TieredStoreRecord> NOP_REMAPPER = (r, oldAddress, newAddress) -> newAddress;
    private final EnterpriseSerializationService serializationService;
    private final TieredStoreRecordAccessor recordAccessor;

    private final int maxTSRecordSize;
    /**
     * This is the size limit that newPreparedRecord checks. It can only shrink, through
     * adjustMaxAcceptedRecordSize.
     */
    private int maxAcceptedNewRecordSize;

    public TieredStoreRecordProcessor(EnterpriseSerializationService serializationService, TieredStoreRecordAccessor accessor) {
        this.serializationService = serializationService;
        this.recordAccessor = accessor;
        // The starting limit is half of the log's maximum supported record size, rounded down to a
        // multiple of 8.
        int halfMaxSize = accessor.getHybridLog().getMaxSupportedRecordSizeInBytes() / 2;
        maxTSRecordSize = adjustMaxRecordSize(halfMaxSize);
        maxAcceptedNewRecordSize = maxTSRecordSize;
    }

    /**
     * Halves the current limit for new records, then rounds it down to a multiple of 8. Each call
     * compounds on the last, so a limit of 4096 becomes 2048, then 1024, and so on. Records that
     * were already allocated are not affected.
     */
    public void adjustMaxAcceptedRecordSize() {
        int newMaxRecordSize = maxAcceptedNewRecordSize / 2;
        // Stops shrinking once half of the current limit would be 40 bytes or less. In that case
        // it throws and leaves the limit unchanged.
        if (newMaxRecordSize <= 40) {
            throw new TStoreException(String.format("The maximum supported record size: %s is too low",
                    ToHumanReadable.bytesToString(newMaxRecordSize)));
        }
        maxAcceptedNewRecordSize = adjustMaxRecordSize(newMaxRecordSize);
    }

    // Rounds the size down to a multiple of 8 bytes.
    private static int adjustMaxRecordSize(int maxRecordSize) {
        int paddedNewMaxSize = TStoreUtil.padTo8Bytes(maxRecordSize);
        int diff = paddedNewMaxSize - maxRecordSize;
        // If padding did not change the value, it is already aligned and is returned as is.
        // Otherwise 8 is taken off the padded value: for example, 100 pads to 104, and 104 minus 8
        // gives 96.
        return paddedNewMaxSize - (diff == 0 ? 0 : 8);
    }

    public EnterpriseSerializationService getSerializationService() {
        return serializationService;
    }

    /**
     * Checks the size first, so an oversized request fails before any log space is taken. It then
     * allocates recordSize bytes in the log and resets a fresh record with both the physical and
     * the logical address.
     */
    public TieredStoreRecord newPreparedRecord(int recordSize) {
        checkMaxSupportedRecordSize(recordSize);
        HybridLog hybridLog = getHybridLog();
        TieredStoreRecord record = newRecord();
        long logicalAddress = hybridLog.allocate(recordSize);
        long physicalAddress = hybridLog.asPhysicalAddress(logicalAddress);
        record.reset(physicalAddress, logicalAddress, recordSize);
        return record;
    }

    private void checkMaxSupportedRecordSize(int recordSize) {
        if (recordSize > maxAcceptedNewRecordSize) {
            throw new TStoreException(String.format("The requested tiered storage record "
                    + "(combined key + value) size: %s is bigger than the maximum size: %s. "
                    + "Increase hybrid log page size to store bigger values.",
                    ToHumanReadable.bytesToString(recordSize),
                    ToHumanReadable.bytesToString(maxAcceptedNewRecordSize)));
        }
    }

    public TieredStoreRecord readRecordForReadOnly(long recordLogicalAddress,
                                                   AddressRemapper<TieredStoreRecord> addressUpdater) {
        return readRecord(recordLogicalAddress, addressUpdater, false);
    }

    public TieredStoreRecord readRecordForUpdate(long recordLogicalAddress,
                                                 AddressRemapper<TieredStoreRecord> addressUpdater) {
        return readRecord(recordLogicalAddress, addressUpdater, true);
    }

    private TieredStoreRecord readRecord(long recordLogicalAddress,
                                         AddressRemapper<TieredStoreRecord> addressUpdater, boolean forUpdate) {
        HybridLog hybridLog = recordAccessor.getHybridLog();
        TieredStoreSlotAccessor slotAccessor = recordAccessor.getTieredStoreSlotAccessor();
        // Computed before the read, because the read itself may move the record. A copy is
        // expected when an update targets a record outside the mutable region, or when any read
        // targets a record that is not in memory.
        boolean createdNewCopy = (forUpdate && !hybridLog.isMutable(recordLogicalAddress))
                || !hybridLog.isInMemory(recordLogicalAddress);
        // NOP_REMAPPER is used here so that the hybrid log keeps its own address. The caller's
        // remapper is consulted separately below.
        TieredStoreRecord readRecord = forUpdate ? hybridLog.readRecordForUpdate(recordLogicalAddress,
                slotAccessor, NOP_REMAPPER) :
                hybridLog.readRecordForReadOnly(recordLogicalAddress, slotAccessor, NOP_REMAPPER);
        // A retry signal is passed straight back without marking a dummy or remapping.
        if (readRecord == Index.RETRY_RECORD) {
            return Index.RETRY_RECORD;
        }
        if (createdNewCopy) {
            // A record that was copied to a new address is flagged through setDummy.
            recordAccessor.setDummy(readRecord);
        }
        long newReadRecordLogicalAddress = readRecord.getLogicalAddress();
        // If the record did not move, there is nothing to remap.
        if (newReadRecordLogicalAddress == recordLogicalAddress) {
            return readRecord;
        }
        // Gives the caller a chance to update its references, for example an index, from the old
        // logical address to the copy's new one.
        long remappedRecordLogicalAddress = addressUpdater.remap(readRecord, recordLogicalAddress,
                newReadRecordLogicalAddress);
        if (newReadRecordLogicalAddress != remappedRecordLogicalAddress) {
            // Remapped to a different address: retry the whole operation
            return Index.RETRY_RECORD;
        }
        // After a relocation, the copy must be in memory, and for an update it must also be in the
        // mutable region.
        assert hybridLog.isInMemory(newReadRecordLogicalAddress);
        assert !forUpdate || isMutable(newReadRecordLogicalAddress);
        return readRecord;
    }

    /**
     * Reads the tiered storage record at the given logical address from the device.
     * The record must not be in memory.
     */
    public byte[] readRecordFromDevice(long recordLogicalAddress) {
        // Only records that are no longer in memory may be read here. Callers must check
        // isInMemory first.
        assert !getHybridLog().isInMemory(recordLogicalAddress);
        TieredStoreSlotAccessor slotAccessor = recordAccessor.getTieredStoreSlotAccessor();
        return getHybridLog().readRecordFromDevice(recordLogicalAddress, slotAccessor);
    }

    /**
     * Reads the value of the tiered storage record at the given logical address and value offset
     * from the device, using the given chunk buffer. The record must not be in memory.
     */
    public Data readRecordValueFromDevice(long recordLogicalAddress, int valueOffset, byte[] buf) {
        assert !getHybridLog().isInMemory(recordLogicalAddress);
        TieredStoreChunkAccessor chunkAccessor = recordAccessor.getTieredStoreChunkAccessor();
        // The value's logical address is the record's address plus valueOffset. The chunk read
        // through buf is wrapped as on-heap data.
        byte[] payload = getHybridLog().readChunk(recordLogicalAddress + valueOffset, buf, chunkAccessor);
        return new HeapData(payload);
    }

    /**
     * Reads the value of the tiered storage record at the given logical address from the device,
     * using the given chunk buffer. The value offset is derived from the size of the record key.
     * The record must not be in memory.
     */
    public Data readRecordValueFromDevice(long recordLogicalAddress, Data recordKey, byte[] buf) {
        assert !getHybridLog().isInMemory(recordLogicalAddress);
        // the value follows a 16-byte record header and the key
        int valueOffset = 16 + recordKey.totalSize();
        return readRecordValueFromDevice(recordLogicalAddress, valueOffset, buf);
    }

    /**
     * The size returned here is the figure that newPreparedRecord checks against the current
     * limit.
     */
    public int recordSize(Data key, Data dataValue, int metadataSize) {
        return recordAccessor.recordSize(key, dataValue, metadataSize);
    }

    @Override
    public boolean isEqual(long address, TieredStoreRecord record) {
        return recordAccessor.isEqual(address, record);
    }

    @Override
    public boolean isEqual(long address1, long address2) {
        return recordAccessor.isEqual(address1, address2);
    }

    @Override
    public TieredStoreRecord read(long address) {
        return recordAccessor.read(address);
    }

    @Override
    public long dispose(long address) {
        return recordAccessor.dispose(address);
    }

    @Override
    public long dispose(TieredStoreRecord block) {
        return recordAccessor.dispose(block);
    }

    @Override
    public TieredStoreRecord newRecord() {
        return recordAccessor.newRecord();
    }

    public Map.Entry<Data, com.hazelcast.map.impl.record.Record<Data>> newEntry(byte[] record) {
        return recordAccessor.newEntry(record);
    }

    public Map.Entry<Data, com.hazelcast.map.impl.record.Record<Data>> newEntry(TieredStoreRecord record) {
        return recordAccessor.newEntry(record);
    }

    public Data newKey(byte[] record) {
        return recordAccessor.newKey(record);
    }

    @Override
    public NativeMemoryData readData(long valueAddress) {
        return recordAccessor.readData(valueAddress);
    }

    @Override
    public Object readValue(TieredStoreRecord record) {
        return recordAccessor.readValue(record);
    }

    @Override
    public long readValueAddress(TieredStoreRecord record) {
        return recordAccessor.readValueAddress(record);
    }

    @Override
    public void setValueAddress(TieredStoreRecord record, long address) {
        recordAccessor.setValueAddress(record, address);
    }

    @Override
    public void setValue(TieredStoreRecord record, Data value) {
        recordAccessor.setValue(record, value);
    }

    @Override
    public long disposeValue(TieredStoreRecord record) {
        return recordAccessor.disposeValue(record);
    }

    @Override
    public long disposeData(NativeMemoryData data) {
        return recordAccessor.disposeData(data);
    }

    @Override
    public long disposeData(long address) {
        return recordAccessor.disposeData(address);
    }

    @Override
    public Data toData(Object obj, DataType type) {
        // NATIVE data is allocated through the serialization service's memory manager. Every other
        // type is serialized through the service's plain toData.
        if (type == DataType.NATIVE) {
            return serializationService.toNativeData(obj, serializationService.getMemoryManager());
        } else {
            return serializationService.toData(obj, type);
        }
    }

    @Override
    public Object toObject(Object data) {
        // The memory manager is passed so that native data can be read during deserialization.
        return serializationService.toObject(data, serializationService.getMemoryManager());
    }

    @Override
    public Data convertData(Data data, DataType dataType) {
        // Follows the same split as toData: NATIVE conversions allocate off-heap through the
        // memory manager, and other types use the service's convertData.
        if (dataType == DataType.NATIVE) {
            return serializationService
                    .convertToNativeData(data, serializationService.getMemoryManager());
        } else {
            return serializationService.convertData(data, dataType);
        }
    }

    @Override
    public void disposeData(Data data) {
        // Hybrid log space is not released item by item. As the exception messages here say,
        // records are disposed of during compaction.
        throw new UnsupportedOperationException("Dispose is not supported for the hybrid log");
    }

    /**
     * Allocates in the hybrid log and returns only the physical address. The logical address is
     * not returned, so callers that need it should use newPreparedRecord.
     */
    @Override
    public long allocate(long size) {
        HybridLog hybridLog = recordAccessor.getHybridLog();
        long logicalAddress = hybridLog.allocate(size);
        return hybridLog.asPhysicalAddress(logicalAddress);
    }

    @Override
    public void free(long address, long size) {
        // Returning space by address is not supported; this always throws.
        throw new UnsupportedOperationException("Free is not supported for the hybrid log");
    }

    @Override
    public void addDeferredDispose(MemoryBlock memoryBlock) {
        // Deferred disposal is not available: both this method and disposeDeferredBlocks throw.
        throw new UnsupportedOperationException("Tiered store record is disposed on compaction");
    }

    @Override
    public void disposeDeferredBlocks() {
        throw new UnsupportedOperationException("Tiered store record is disposed on compaction");
    }

    @Override
    public long getSize(MemoryBlock memoryBlock) {
        return recordAccessor.getSize(memoryBlock);
    }

    @Override
    public long getSize(long address, long acc) {
        return recordAccessor.getSize(address, acc);
    }

    @Override
    public MemoryAllocator unwrapMemoryAllocator() {
        // There is no underlying MemoryAllocator to expose, so this throws.
        throw new UnsupportedOperationException("Hybrid log has no wrapped memory allocator");
    }

    @Override
    public long getUsedMemory() {
        // Used-memory accounting is not tracked here. This method and both the increase and
        // decrease methods throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public long increaseUsedMemory(long size) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long decreaseUsedMemory(long size) {
        throw new UnsupportedOperationException();
    }

    public boolean isInMemory(TieredStoreRecord record) {
        return recordAccessor.isInMemory(record);
    }

    /**
     * The memory-area id is passed through to the accessor unchanged.
     */
    public boolean isInMemory(TieredStoreRecord record, int logicalAddressMemoryAreaId) {
        return recordAccessor.isInMemory(record, logicalAddressMemoryAreaId);
    }

    public boolean isMutable(long logicalRecord) {
        return getHybridLog().isMutable(logicalRecord);
    }

    /**
     * Takes the same memory-area id as isInMemory and passes it to the hybrid log.
     */
    public boolean isMutable(long logicalRecord, int logicalAddressMemoryAreaId) {
        return getHybridLog().isMutable(logicalRecord, logicalAddressMemoryAreaId);
    }

    public HybridLog getHybridLog() {
        // The hybrid log is fetched from the accessor on every call instead of being cached, so
        // each call sees the accessor's current log.
        return recordAccessor.getHybridLog();
    }

    /**
     * Hands out the accessor's supplier, so callers can get the hybrid log later.
     */
    public Supplier<HybridLog> getHybridLogSupplier() {
        return recordAccessor.getHybridLogSupplier();
    }

    public TieredStoreRecordAccessor getRecordAccessor() {
        return recordAccessor;
    }
}

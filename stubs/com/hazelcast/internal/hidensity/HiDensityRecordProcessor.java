// Stand-in for the hosting platform's record processor contract of native memory storages (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.hidensity;

import com.hazelcast.internal.memory.MemoryAllocator;
import com.hazelcast.internal.memory.MemoryBlock;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.DataType;
import com.hazelcast.internal.serialization.impl.NativeMemoryData;

/**
 * Reads, writes, allocates and disposes the records and the data of a storage in native memory.
 *
 * @param <R> the type of the records
 */
public interface HiDensityRecordProcessor<R> {

    boolean isEqual(long address, R record);

    boolean isEqual(long address1, long address2);

    R read(long address);

    /**
     * @return the number of bytes released
     */
    long dispose(long address);

    /**
     * @return the number of bytes released
     */
    long dispose(R record);

    R newRecord();

    NativeMemoryData readData(long valueAddress);

    Object readValue(R record);

    long readValueAddress(R record);

    void setValueAddress(R record, long address);

    void setValue(R record, Data value);

    /**
     * @return the number of bytes released
     */
    long disposeValue(R record);

    /**
     * @return the number of bytes released
     */
    long disposeData(NativeMemoryData data);

    /**
     * @return the number of bytes released
     */
    long disposeData(long address);

    void disposeData(Data data);

    Data toData(Object obj, DataType type);

    Object toObject(Object data);

    Data convertData(Data data, DataType dataType);

    long allocate(long size);

    void free(long address, long size);

    /**
     * Keeps the block to be disposed by {@link #disposeDeferredBlocks()}.
     */
    void addDeferredDispose(MemoryBlock memoryBlock);

    void disposeDeferredBlocks();

    long getSize(MemoryBlock memoryBlock);

    long getSize(long address, long acc);

    MemoryAllocator unwrapMemoryAllocator();

    long getUsedMemory();

    /**
     * @return the used memory after the increase
     */
    long increaseUsedMemory(long size);

    /**
     * @return the used memory after the decrease
     */
    long decreaseUsedMemory(long size);
}

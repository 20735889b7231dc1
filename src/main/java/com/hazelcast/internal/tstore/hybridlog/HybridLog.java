package com.hazelcast.internal.tstore.hybridlog;

import com.hazelcast.internal.memory.MemoryAddressTranslator;
import com.hazelcast.internal.memory.MemoryAllocator;
import com.hazelcast.internal.nio.Disposable;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.tstore.device.ChunkAccessor;

import java.util.concurrent.CompletableFuture;

/**
 * An append-only log of records whose tail lives in native memory pages and whose older part is
 * flushed to a device. Records are addressed by logical addresses, which stay valid when the
 * record leaves memory; {@link #asPhysicalAddress(long)} resolves the in-memory ones.
 * <p>
 * Allocation through the {@link MemoryAllocator} methods returns logical addresses.
 */
public interface HybridLog extends MemoryAddressTranslator, MemoryAllocator, Disposable {

    /**
     * The maximum record size in bytes is the upper limit for allocation.
     */
    int getMaxSupportedRecordSizeInBytes();

    /**
     * The answer is as seen by the thread of threadIndex. In the fuzzy region, threads may
     * disagree about whether an address is mutable.
     */
    boolean isInMemory(long logicalAddress, int threadIndex);

    boolean isMutable(long logicalAddress, int threadIndex);

    boolean isMutable(long logicalAddress);

    boolean isValidAddress(long logicalAddress);

    /**
     * Allocates without blocking; a negative result means the caller should retry later.
     */
    long tryAllocate(long size);

    <P, T> T readRecordForReadOnly(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                   AddressRemapper<T> addressRemapper, byte[] buf);

    <P, T> T readRecordForUpdate(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                 AddressRemapper<T> addressRemapper, byte[] buf);

    <P, T> T readRecordForReadOnly(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                   AddressRemapper<T> addressRemapper);

    <P, T> T readRecordForUpdate(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                 AddressRemapper<T> addressRemapper);

    <P, T> byte[] readRecordFromDevice(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor);

    <P, T> Data readRecordValue(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor);

    /**
     * The buffer is only used for reading from the device.
     */
    byte[] readChunk(long logicalAddress, byte[] buf, ChunkAccessor chunkAccessor);

    <P, T> CompletableFuture<T> readRecordAsync(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                                AddressRemapper<T> addressRemapper);

    <P, T> CompletableFuture<T> readRecordAsyncForUpdate(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                                         AddressRemapper<T> addressRemapper);

    <P, T> HybridLogIteratorConfigurator<P, T> iterators(Class<T> clazz);

    <P, T> HybridLogIteratorConfigurator<P, T> iterators();

    /**
     * Keeps the page of the address in memory until {@link #unpinAddress(long, PinType)}.
     *
     * @return whether the pin was installed; the caller retries on {@code false}
     */
    boolean pinAddress(long logicalAddress, PinType pinType);

    /**
     * Undoes one successful pinAddress of the same address and pin type.
     */
    void unpinAddress(long logicalAddress, PinType pinType);

    boolean isAddressPinned(long logicalAddress);

    HybridLogDirectAccessor accessor();
}

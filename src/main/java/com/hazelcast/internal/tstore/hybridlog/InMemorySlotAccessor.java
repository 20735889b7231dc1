package com.hazelcast.internal.tstore.hybridlog;

import com.hazelcast.internal.memory.MemoryAddressTranslator;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.tstore.device.RecordAccessor;

/**
 * Knows the layout of the slots of a hybrid log: how to read a slot at a logical address, how big
 * it is, whether it is still alive, and how it is read back from the device.
 *
 * @param <P> the prepared slot, resolved for one logical address
 * @param <T> the entry handed to the callers
 */
public interface InMemorySlotAccessor<P, T> extends RecordAccessor {

    P prepare(long slotLogicalAddress, MemoryAddressTranslator translator);

    int size(P preparedSlot);

    boolean isAlive(P preparedSlot);

    /**
     * Must not be mistaken for retryStatus(), which callers compare results against to decide
     * whether to retry.
     */
    T asEntry(P preparedSlot);

    /**
     * A successful lock is paired with unlock on the same prepared slot.
     */
    boolean lock(P preparedSlot);

    void unlock(P preparedSlot);

    /**
     * The entry returned when the operation must be retried later.
     */
    T retryStatus();

    /**
     * The raw address status meaning the operation must be retried later.
     */
    long retryRawStatus();

    /**
     * Reads the value of a record read from the device.
     */
    Data readValue(byte[] record);
}

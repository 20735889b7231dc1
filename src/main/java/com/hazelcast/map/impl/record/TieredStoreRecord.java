package com.hazelcast.map.impl.record;

import com.hazelcast.internal.memory.MemoryBlock;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.impl.NativeMemoryData;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.hybridlog.PinType;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;
import static com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor.KEY_OFFSET;
import static com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor.SIZE_OFFSET;

/**
 * A view over a record in the hybrid log of a map partition. It keeps the logical address, which
 * stays valid for the lifetime of the record, and the physical address the record had in memory
 * when the view was made. A physical address of 0 means the record was not in memory then.
 * <p>
 * The key and the value are handed out as {@link NativeMemoryData} over the record's bytes, so
 * they are valid only as long as the record's page is.
 */
public class TieredStoreRecord extends MemoryBlock implements Record<Data> {

    private final TieredStoreRecordAccessor recordAccessor;
    /**
     * Kept apart from the physical address because it stays valid when the record leaves memory.
     */
    private long logicalAddress;

    public TieredStoreRecord(TieredStoreRecordAccessor recordAccessor) {
        this.recordAccessor = recordAccessor;
    }

    /**
     * Points this view to another record. A negative size is read from the record's header the
     * first time {@link #size()} is asked.
     */
    public TieredStoreRecord reset(long physicalAddress, long logicalAddress, int size) {
        // A physical address of 0 makes the view pending.
        this.address = physicalAddress;
        this.logicalAddress = logicalAddress;
        this.size = size;
        return this;
    }

    public long getLogicalAddress() {
        return logicalAddress;
    }

    /**
     * @return the size of the whole record in bytes, padding included
     */
    @Override
    public int size() {
        // A pending view never reads the header, so its size stays negative until it is reset.
        if (size < 0 && address != 0L) {
            size = AMEM.getInt(address + SIZE_OFFSET);
        }
        return size;
    }

    /**
     * @return whether the record was on the device only when this view was made
     */
    public boolean isPending() {
        // Tells the state at reset time only; the record may have been loaded or evicted since.
        return address == 0L;
    }

    public Data getKey() {
        // The key is stored as an int data size followed by the data, so its length counts that
        // int.
        long keyAddress = address + KEY_OFFSET;
        return new NativeMemoryData(keyAddress, Integer.BYTES + AMEM.getInt(keyAddress));
    }

    @Override
    public Data getValue() {
        long valueAddress = valueAddress();
        return new NativeMemoryData(valueAddress, Integer.BYTES + AMEM.getInt(valueAddress));
    }

    long valueAddress() {
        long keyAddress = address + KEY_OFFSET;
        // The value follows the key directly: a key of 20 data bytes puts the value 24 bytes after
        // the key offset.
        return keyAddress + Integer.BYTES + AMEM.getInt(keyAddress);
    }

    /**
     * @return whether the value fits into the room the record has after its key
     */
    public boolean isUpdatableInPlace(Data newValue) {
        // The room runs to the end of the record, padding included: a 64-byte record whose value
        // starts 40 bytes in takes values of up to 24 bytes.
        return newValue.totalSize() <= size() - (int) (valueAddress() - address);
    }

    /**
     * Overwrites the value in place. The record must be in the mutable region of the log.
     *
     * @throws IllegalArgumentException if the value does not fit into the record
     */
    public void setValueSafe(Data newValue) {
        // Checked before any byte is written, so a value that does not fit leaves the record as it
        // was.
        if (!isUpdatableInPlace(newValue)) {
            throw new IllegalArgumentException("The value of " + newValue.totalSize() + " bytes does not fit into "
                    + this);
        }
        TieredStoreRecordAccessor.writeData(valueAddress(), newValue);
    }

    /**
     * Read-pins the record's address, which keeps its page in memory until {@link #unpin()}. A
     * write pin would also keep the page mutable, and so hold back the read-only boundary that an
     * allocation made while pinned may wait for; the storage copies a record that is no longer
     * mutable forward itself.
     *
     * @return whether the pin was installed; it fails while the page is being released
     */
    public boolean pin() {
        // The pin is on the logical address, which stays valid even if the physical one changes.
        return hybridLog().pinAddress(logicalAddress, PinType.READ);
    }

    public void unpin() {
        // Must match the READ type of pin, or a different pin would be released.
        hybridLog().unpinAddress(logicalAddress, PinType.READ);
    }

    public boolean isPinned() {
        return hybridLog().isAddressPinned(logicalAddress);
    }

    private HybridLog hybridLog() {
        return recordAccessor.getHybridLog();
    }

    @Override
    public String toString() {
        return "TieredStoreRecord{logicalAddress=" + logicalAddress + ", address=" + address + ", size=" + size + '}';
    }
}

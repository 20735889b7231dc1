package com.hazelcast.map.impl.record;

import com.hazelcast.internal.serialization.impl.HeapData;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads the fields of a tiered store record straight from its bytes, with no check that the
 * bytes are still backed by the hybrid log. Works on records read from the device into a heap
 * array.
 * <p>
 * Record layout, 8-byte aligned, numbers in native byte order:
 * <pre>
 *   offset 0   long  logical address of the next record in the index chain (0 = end)
 *   offset 8   int   size of the whole record in bytes
 *   offset 12  int   flags (bit 0: dummy, the record is not reachable from the index)
 *   offset 16  key   serialized form: [int dataSize][dataSize bytes]
 *   then       value serialized form, then metadata bytes if any, then padding
 * </pre>
 */
public final class UnguardedTieredStoreRecordAccessor {

    static final int NEXT_OFFSET = 0;
    static final int SIZE_OFFSET = 8;
    static final int FLAGS_OFFSET = 12;
    static final int KEY_OFFSET = 16;
    static final int DUMMY_FLAG = 1;

    /**
     * The native order matches the layout above. Plain get on a byte-array view also accepts
     * offsets that are not aligned.
     */
    private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.nativeOrder());
    private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());

    private UnguardedTieredStoreRecordAccessor() {
    }

    public static long keyHash64(byte[] record) {
        // Hashes a fresh heap copy of the key, so every call allocates.
        return readKey(record).hash64();
    }

    public static long getNextRecordAddress(byte[] record) {
        // 0 means the record is the last of its chain.
        return (long) LONG.get(record, NEXT_OFFSET);
    }

    static int readInt(byte[] bytes, int offset) {
        return (int) INT.get(bytes, offset);
    }

    static int getSize(byte[] record) {
        return readInt(record, SIZE_OFFSET);
    }

    /**
     * @return a heap copy of the key's serialized form
     */
    static HeapData readKey(byte[] record) {
        return readData(record, KEY_OFFSET);
    }

    /**
     * @return a heap copy of the value's serialized form, which follows the key
     */
    static HeapData readValue(byte[] record) {
        return readData(record, valueOffset(record));
    }

    private static int valueOffset(byte[] record) {
        // Skips the key's size prefix and its bytes. For example, a key of 10 data bytes puts the
        // value at 16 + 4 + 10 = 30.
        return KEY_OFFSET + Integer.BYTES + readInt(record, KEY_OFFSET);
    }

    private static HeapData readData(byte[] record, int offset) {
        // The copy keeps the 4-byte size prefix, since the serialized form starts with it. A
        // dataSize of 10 copies 14 bytes. If the array is shorter, copyOfRange pads the copy with
        // zeros.
        int totalSize = Integer.BYTES + readInt(record, offset);
        return new HeapData(Arrays.copyOfRange(record, offset, offset + totalSize));
    }
}

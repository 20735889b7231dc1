// Stand-in for the hosting platform's helpers for serialized data in native memory (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.serialization.impl;

import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.util.HashUtil;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;
import static com.hazelcast.internal.memory.impl.UnsafeUtil.UNSAFE;
import static com.hazelcast.internal.serialization.impl.NativeMemoryData.NATIVE_MEMORY_DATA_OVERHEAD;

/**
 * Works on the serialized form of a {@link Data} at a native address.
 */
public final class NativeMemoryDataUtil {

    private static final long BYTE_ARRAY_BASE_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);

    private NativeMemoryDataUtil() {
    }

    /**
     * @return the same hash as {@link Data#hash64()} of the data at the address
     */
    public static long hash64(long address) {
        return HashUtil.murmurHash3x64Direct(address + NATIVE_MEMORY_DATA_OVERHEAD, AMEM.getInt(address));
    }

    /**
     * @return whether the data at the address has the same payload as the given data
     */
    public static boolean equals(long address, Data data) {
        int dataSize = AMEM.getInt(address);
        if (dataSize != data.dataSize()) {
            return false;
        }
        long payload = address + NATIVE_MEMORY_DATA_OVERHEAD;
        if (data instanceof NativeMemoryData) {
            long otherAddress = ((NativeMemoryData) data).address();
            return otherAddress == address
                    || bytesEqual(null, payload, null, otherAddress + NATIVE_MEMORY_DATA_OVERHEAD, dataSize);
        }
        byte[] other = data.toByteArray();
        return bytesEqual(null, payload, other, BYTE_ARRAY_BASE_OFFSET + NATIVE_MEMORY_DATA_OVERHEAD, dataSize);
    }

    // a null base means that the offset is an absolute native address
    private static boolean bytesEqual(Object base1, long offset1, Object base2, long offset2, int length) {
        int i = 0;
        for (; i <= length - Long.BYTES; i += Long.BYTES) {
            if (UNSAFE.getLong(base1, offset1 + i) != UNSAFE.getLong(base2, offset2 + i)) {
                return false;
            }
        }
        for (; i < length; i++) {
            if (UNSAFE.getByte(base1, offset1 + i) != UNSAFE.getByte(base2, offset2 + i)) {
                return false;
            }
        }
        return true;
    }
}

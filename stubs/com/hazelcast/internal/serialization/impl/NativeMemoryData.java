// Stand-in for the hosting platform's serialized data in native memory (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.serialization.impl;

import com.hazelcast.internal.memory.MemoryBlock;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.util.HashUtil;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;

/**
 * A {@link Data} whose serialized form lies in native memory at the block's address. The block
 * may be larger than the serialized form.
 */
public class NativeMemoryData extends MemoryBlock implements Data {

    /**
     * Size of the header that holds the payload size.
     */
    public static final int NATIVE_MEMORY_DATA_OVERHEAD = Integer.BYTES;

    public NativeMemoryData(long address, int size) {
        super(address, size);
    }

    @Override
    public int dataSize() {
        return AMEM.getInt(address);
    }

    @Override
    public int totalSize() {
        return NATIVE_MEMORY_DATA_OVERHEAD + dataSize();
    }

    @Override
    public byte[] toByteArray() {
        byte[] bytes = new byte[totalSize()];
        AMEM.copyToByteArray(address, bytes, 0, bytes.length);
        return bytes;
    }

    @Override
    public long hash64() {
        return HashUtil.murmurHash3x64Direct(address + NATIVE_MEMORY_DATA_OVERHEAD, dataSize());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Data && NativeMemoryDataUtil.equals(address, (Data) o);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(hash64());
    }

    @Override
    public String toString() {
        return "NativeMemoryData{address=" + address + ", size=" + size + ", dataSize=" + dataSize() + '}';
    }
}

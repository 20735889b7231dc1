// Stand-in for the hosting platform's on-heap serialized data (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.serialization.impl;

import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.util.HashUtil;

import java.util.Arrays;

/**
 * A {@link Data} whose serialized form is a heap byte array.
 */
public class HeapData implements Data {

    /**
     * Size of the header that holds the payload size.
     */
    public static final int HEAP_DATA_OVERHEAD = Integer.BYTES;

    private final byte[] serializedForm;

    /**
     * @param serializedForm the size header followed by the payload; kept, not copied
     */
    public HeapData(byte[] serializedForm) {
        // This stub does no length check; the platform rejects a non-empty array shorter than its
        // header.
        this.serializedForm = serializedForm;
    }

    @Override
    public int dataSize() {
        return serializedForm.length - HEAP_DATA_OVERHEAD;
    }

    @Override
    public int totalSize() {
        return serializedForm.length;
    }

    @Override
    public byte[] toByteArray() {
        return serializedForm.clone();
    }

    @Override
    public long hash64() {
        return HashUtil.murmurHash3x64(serializedForm, HEAP_DATA_OVERHEAD, dataSize());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof HeapData) {
            return Arrays.equals(serializedForm, ((HeapData) o).serializedForm);
        }
        if (o instanceof NativeMemoryData) {
            return NativeMemoryDataUtil.equals(((NativeMemoryData) o).address(), this);
        }
        return o instanceof Data && Arrays.equals(serializedForm, ((Data) o).toByteArray());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(hash64());
    }

    @Override
    public String toString() {
        return "HeapData{dataSize=" + dataSize() + ", hash64=" + hash64() + '}';
    }
}

// Stand-in for the hosting platform's serialization service (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.serialization.impl;

import com.hazelcast.internal.memory.HazelcastMemoryManager;
import com.hazelcast.internal.memory.MemoryAllocator;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.DataType;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;

/**
 * Serializes {@link String}, {@link Integer}, {@link Long} and {@code byte[]} values. The payload
 * is a one-byte type tag followed by the value's bytes (numbers in big-endian order, strings in
 * UTF-8).
 */
public final class EnterpriseSerializationServiceImpl implements EnterpriseSerializationService {

    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_INTEGER = 2;
    private static final byte TYPE_LONG = 3;
    private static final byte TYPE_BYTE_ARRAY = 4;
    private static final int TYPE_TAG_SIZE = 1;

    private final HazelcastMemoryManager memoryManager;

    public EnterpriseSerializationServiceImpl(HazelcastMemoryManager memoryManager) {
        this.memoryManager = memoryManager;
    }

    @Override
    public Data toData(Object obj, DataType type) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Data) {
            return convertData((Data) obj, type);
        }
        HeapData data = serialize(obj);
        return type == DataType.NATIVE ? copyToNative(data.toByteArray(), memoryManager) : data;
    }

    @Override
    public Data toNativeData(Object obj, MemoryAllocator malloc) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Data) {
            return convertToNativeData((Data) obj, malloc);
        }
        return copyToNative(serialize(obj).toByteArray(), malloc);
    }

    @Override
    public Data convertData(Data data, DataType type) {
        if (data == null) {
            return null;
        }
        if (type == DataType.NATIVE) {
            return convertToNativeData(data, memoryManager);
        }
        return data instanceof HeapData ? data : new HeapData(data.toByteArray());
    }

    @Override
    public Data convertToNativeData(Data data, MemoryAllocator malloc) {
        if (data == null || data instanceof NativeMemoryData) {
            return data;
        }
        return copyToNative(data.toByteArray(), malloc);
    }

    @Override
    public <T> T toObject(Object data) {
        return toObject(data, memoryManager);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T toObject(Object data, MemoryAllocator malloc) {
        if (!(data instanceof Data)) {
            return (T) data;
        }
        byte[] bytes = ((Data) data).toByteArray();
        int offset = HeapData.HEAP_DATA_OVERHEAD + TYPE_TAG_SIZE;
        ByteBuffer value = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
        byte type = bytes[HeapData.HEAP_DATA_OVERHEAD];
        switch (type) {
            case TYPE_STRING:
                return (T) new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8);
            case TYPE_INTEGER:
                return (T) Integer.valueOf(value.getInt());
            case TYPE_LONG:
                return (T) Long.valueOf(value.getLong());
            case TYPE_BYTE_ARRAY:
                byte[] array = new byte[bytes.length - offset];
                value.get(array);
                return (T) array;
            default:
                throw new IllegalArgumentException("Unknown type tag " + type + " in " + data);
        }
    }

    @Override
    public HazelcastMemoryManager getMemoryManager() {
        return memoryManager;
    }

    private static HeapData serialize(Object obj) {
        byte type;
        byte[] value;
        if (obj instanceof String) {
            type = TYPE_STRING;
            value = ((String) obj).getBytes(StandardCharsets.UTF_8);
        } else if (obj instanceof Integer) {
            type = TYPE_INTEGER;
            value = ByteBuffer.allocate(Integer.BYTES).putInt((Integer) obj).array();
        } else if (obj instanceof Long) {
            type = TYPE_LONG;
            value = ByteBuffer.allocate(Long.BYTES).putLong((Long) obj).array();
        } else if (obj instanceof byte[]) {
            type = TYPE_BYTE_ARRAY;
            value = (byte[]) obj;
        } else {
            // Only String, Integer, Long and byte[] values serialize in this stub; any other
            // object throws IllegalArgumentException, unlike Hazelcast, which also serializes
            // Serializable objects and types with registered serializers.
            throw new IllegalArgumentException("Cannot serialize an object of " + obj.getClass());
        }
        // The payload starts with a one-byte type tag in this stub, unlike Hazelcast, whose data
        // carries an int type id readable through Data.getType().
        int dataSize = TYPE_TAG_SIZE + value.length;
        ByteBuffer serializedForm = ByteBuffer.allocate(HeapData.HEAP_DATA_OVERHEAD + dataSize);
        serializedForm.order(ByteOrder.nativeOrder()).putInt(dataSize);
        serializedForm.put(type).put(value);
        return new HeapData(serializedForm.array());
    }

    private static NativeMemoryData copyToNative(byte[] serializedForm, MemoryAllocator malloc) {
        long address = malloc.allocate(serializedForm.length);
        AMEM.copyFromByteArray(serializedForm, 0, address, serializedForm.length);
        return new NativeMemoryData(address, serializedForm.length);
    }
}

// Stand-in for the hosting platform's native memory accessor (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.memory;

import static com.hazelcast.internal.memory.impl.UnsafeUtil.UNSAFE;

/**
 * Reads and writes native memory at absolute addresses.
 */
public final class MemoryAccessor {

    private static final long BYTE_ARRAY_BASE_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);

    MemoryAccessor() {
    }

    public void putLong(long address, long value) {
        UNSAFE.putLong(address, value);
    }

    public int getInt(long address) {
        return UNSAFE.getInt(address);
    }

    public void putInt(long address, int value) {
        UNSAFE.putInt(address, value);
    }

    public long getLongVolatile(long address) {
        return UNSAFE.getLongVolatile(null, address);
    }

    public void putLongVolatile(long address, long value) {
        UNSAFE.putLongVolatile(null, address, value);
    }

    public boolean compareAndSwapLong(long address, long expected, long x) {
        return UNSAFE.compareAndSwapLong(null, address, expected, x);
    }

    public void copyMemory(long srcAddress, long destAddress, long lengthBytes) {
        UNSAFE.copyMemory(srcAddress, destAddress, lengthBytes);
    }

    public void copyFromByteArray(byte[] source, int offset, long destAddress, int length) {
        checkBounds(source, offset, length);
        UNSAFE.copyMemory(source, BYTE_ARRAY_BASE_OFFSET + offset, null, destAddress, length);
    }

    public void copyToByteArray(long srcAddress, byte[] destination, int offset, int length) {
        checkBounds(destination, offset, length);
        UNSAFE.copyMemory(null, srcAddress, destination, BYTE_ARRAY_BASE_OFFSET + offset, length);
    }

    public void setMemory(long address, long lengthBytes, byte value) {
        UNSAFE.setMemory(address, lengthBytes, value);
    }

    // A wrong range would write outside the heap array, so it is checked as the platform does.
    private static void checkBounds(byte[] array, int offset, int length) {
        if (offset < 0 || length < 0 || offset > array.length - length) {
            throw new ArrayIndexOutOfBoundsException("offset=" + offset + ", length=" + length
                    + ", array length=" + array.length);
        }
    }
}

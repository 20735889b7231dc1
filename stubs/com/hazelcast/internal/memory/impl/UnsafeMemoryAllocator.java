// Stand-in for the hosting platform's native memory allocator (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.memory.impl;

import com.hazelcast.internal.memory.MemoryAllocator;
import com.hazelcast.memory.NativeOutOfMemoryError;

import static com.hazelcast.internal.memory.impl.UnsafeUtil.UNSAFE;

/**
 * Allocates native memory through {@code sun.misc.Unsafe}.
 */
public final class UnsafeMemoryAllocator implements MemoryAllocator {

    @Override
    public long allocate(long size) {
        long address;
        try {
            address = UNSAFE.allocateMemory(size);
        } catch (OutOfMemoryError e) {
            throw new NativeOutOfMemoryError("Not enough contiguous memory available! Size: " + size, e);
        }
        UNSAFE.setMemory(address, size, (byte) 0);
        return address;
    }

    @Override
    public long reallocate(long address, long currentSize, long newSize) {
        long newAddress;
        try {
            newAddress = UNSAFE.reallocateMemory(address, newSize);
        } catch (OutOfMemoryError e) {
            throw new NativeOutOfMemoryError("Not enough contiguous memory available! Size: " + newSize, e);
        }
        if (newSize > currentSize) {
            UNSAFE.setMemory(newAddress + currentSize, newSize - currentSize, (byte) 0);
        }
        return newAddress;
    }

    @Override
    public void free(long address, long size) {
        UNSAFE.freeMemory(address);
    }
}

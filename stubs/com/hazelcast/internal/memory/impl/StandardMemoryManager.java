// Stand-in for the hosting platform's native memory manager (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.memory.impl;

import com.hazelcast.internal.memory.HazelcastMemoryManager;
import com.hazelcast.internal.memory.MemoryAllocator;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A memory manager over one {@link UnsafeMemoryAllocator}. All memory areas share it, and it
 * counts the bytes in use.
 */
public final class StandardMemoryManager implements HazelcastMemoryManager {

    private final MemoryAllocator malloc = new UnsafeMemoryAllocator();
    private final AtomicLong usedMemory = new AtomicLong();

    @Override
    public long allocate(long size) {
        long address = malloc.allocate(size);
        usedMemory.addAndGet(size);
        return address;
    }

    @Override
    public long reallocate(long address, long currentSize, long newSize) {
        long newAddress = malloc.reallocate(address, currentSize, newSize);
        usedMemory.addAndGet(newSize - currentSize);
        return newAddress;
    }

    @Override
    public void free(long address, long size) {
        malloc.free(address, size);
        usedMemory.addAndGet(-size);
    }

    @Override
    public MemoryAllocator getSystemAllocator() {
        return this;
    }

    @Override
    public MemoryAllocator getTieredStoreAllocator() {
        return this;
    }

    /**
     * @return the bytes allocated and not yet freed, over all memory areas
     */
    public long getUsedMemory() {
        return usedMemory.get();
    }
}

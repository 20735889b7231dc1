// Stand-in for the hosting platform's memory allocator contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.memory;

/**
 * Allocates and frees blocks of memory by address.
 */
public interface MemoryAllocator {

    /**
     * Allocates a zeroed block of {@code size} bytes.
     *
     * @return the base address of the block
     */
    long allocate(long size);

    /**
     * Resizes a block; the bytes beyond {@code currentSize} are zeroed.
     *
     * @return the new base address of the block
     */
    long reallocate(long address, long currentSize, long newSize);

    void free(long address, long size);
}

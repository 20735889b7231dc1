// Stand-in for the hosting platform's native memory manager contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.memory;

/**
 * The member's manager of native memory. It allocates user data itself and hands out the
 * allocators of the other memory areas.
 */
public interface HazelcastMemoryManager extends MemoryAllocator {

    /**
     * @return the allocator for the internal structures of the member
     */
    MemoryAllocator getSystemAllocator();

    /**
     * @return the allocator for the pages of the tiered store
     */
    MemoryAllocator getTieredStoreAllocator();
}

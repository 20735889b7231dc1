package com.hazelcast.internal.tstore.hybridlog.impl;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;

/**
 * Reads and writes the header of a page: its first 8 bytes hold the offset of the last allocated
 * slot of the page. A page gets its first slot right after the header, so the offset of an empty
 * page is that of its first slot. The header is flushed with the page, so a page read back from
 * the device can be walked slot by slot up to its last slot.
 */
final class PageHeaderSupport {
    static final int PAGE_HEADER_SIZE = 8;

    private PageHeaderSupport() {
    }

    /**
     * Resets the header of the page at {@code pageAddress} for a page without slots yet.
     */
    static void resetHighestAllocatedOffset(long pageAddress) {
        AMEM.putLongVolatile(pageAddress, PAGE_HEADER_SIZE);
    }

    static int readLastAllocatedOffset(long pageAddress) {
        // The header is a long, but it holds an offset below the page size, which fits an int.
        return (int) AMEM.getLongVolatile(pageAddress);
    }

    /**
     * Raises the offset of the last allocated slot to {@code offset}; slots allocated concurrently
     * may report their offsets out of order.
     */
    static void updateHighestAllocatedOffset(long pageAddress, int offset) {
        long current;
        do {
            current = AMEM.getLongVolatile(pageAddress);
        } while (current < offset && !AMEM.compareAndSwapLong(pageAddress, current, offset));
    }
}

package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.memory.MemoryAllocator;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import static com.hazelcast.internal.tstore.hybridlog.impl.TStoreUtil.prettyFormatPhysical;

/**
 * Hands out physical pages of native memory, shared by the hybrid logs of a member. Released
 * pages are kept for reuse; they go back to the allocator only when the pool is closed.
 */
public class PagePool {
    private final MemoryAllocator allocator;
    private final int pageSize;
    private final Queue<Long> pooledPages = new ConcurrentLinkedQueue<>();
    private final AtomicInteger allocatedPages = new AtomicInteger();
    private final AtomicInteger pooledPageCount = new AtomicInteger();
    private final ILogger logger = Logger.getLogger(PagePool.class);

    /**
     * @param allocator    the allocator of the native memory of the pages
     * @param pageSize     the size of a page in bytes
     * @param initialPages the number of pages allocated upfront into the pool
     */
    public PagePool(MemoryAllocator allocator, int pageSize, int initialPages) {
        this.allocator = allocator;
        this.pageSize = pageSize;
        for (int i = 0; i < initialPages; i++) {
            // Goes through release so the initial pages sit in the pool and are counted as
            // allocated.
            release(allocate());
        }
    }

    /**
     * @return the address of a page of {@code pageSize} bytes, whose content is undefined
     * @throws com.hazelcast.memory.NativeOutOfMemoryError if the allocator is out of memory
     */
    long acquire() {
        Long address = pooledPages.poll();
        if (address == null) {
            return allocate();
        }
        // The count is kept beside the queue for debugInfo and may be briefly off while another
        // thread acquires or releases.
        pooledPageCount.decrementAndGet();
        return address;
    }

    /**
     * The page keeps its content; the next acquire hands it out as is.
     */
    void release(long address) {
        pooledPageCount.incrementAndGet();
        pooledPages.offer(address);
    }

    private long allocate() {
        long address = allocator.allocate(pageSize);
        allocatedPages.incrementAndGet();
        if (logger.isFineEnabled()) {
            logger.fine("Allocated page at " + prettyFormatPhysical(address) + ", allocated pages: " + allocatedPages.get());
        }
        return address;
    }

    /**
     * @return the native memory held by the pool in bytes: the pages in use and the pooled ones
     */
    public long nativeMemoryConsumptionBytes() {
        // The cast avoids int overflow. Example: 10 pages of 1048576 bytes give 10485760 bytes.
        return (long) allocatedPages.get() * pageSize;
    }

    /**
     * Frees the pooled pages. The pages in use are not tracked and stay allocated.
     */
    public void close() {
        // Pages acquired and not released stay counted in allocatedPages after close.
        for (Long address = pooledPages.poll(); address != null; address = pooledPages.poll()) {
            pooledPageCount.decrementAndGet();
            // Freed with the same size they were allocated with.
            allocator.free(address, pageSize);
            allocatedPages.decrementAndGet();
        }
    }

    String debugInfo() {
        return "PagePool{pageSize=" + pageSize + ", allocatedPages=" + allocatedPages.get()
                + ", pooledPages=" + pooledPageCount.get() + '}';
    }
}

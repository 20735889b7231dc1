// Stand-in for the hosting platform's usage figures of a native memory storage (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.hidensity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the memory and the entries of a storage in native memory, e.g. of one map over all its
 * partitions.
 */
public class HiDensityStorageInfo {

    private final AtomicLong usedMemory = new AtomicLong();
    private final AtomicLong entryCount = new AtomicLong();

    /**
     * @return the used memory after the addition
     */
    public long addUsedMemory(long size) {
        return usedMemory.addAndGet(size);
    }

    /**
     * @return the used memory after the removal
     */
    public long removeUsedMemory(long size) {
        return usedMemory.addAndGet(-size);
    }

    public long getUsedMemory() {
        return usedMemory.get();
    }

    public long increaseEntryCount() {
        return entryCount.incrementAndGet();
    }

    public long decreaseEntryCount() {
        return entryCount.decrementAndGet();
    }

    public long removeEntryCount(long count) {
        return entryCount.addAndGet(-count);
    }

    public long getEntryCount() {
        return entryCount.get();
    }

    @Override
    public String toString() {
        return "HiDensityStorageInfo{usedMemory=" + usedMemory.get()
                + ", entryCount=" + entryCount.get() + '}';
    }
}

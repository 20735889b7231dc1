package com.hazelcast.map.impl;

import com.hazelcast.internal.serialization.impl.NativeMemoryData;
import com.hazelcast.map.impl.record.TieredStoreRecord;

/**
 * Estimates the memory the entries of a tiered store map partition take as the sum of their
 * record sizes in the hybrid log: the key and the value are stored within the record.
 */
public class TieredStoreMapEntryCostEstimator implements EntryCostEstimator<NativeMemoryData, TieredStoreRecord> {

    /**
     * Volatile so that threads other than the partition thread read the latest estimate.
     */
    private volatile long estimate;

    @Override
    public long getEstimate() {
        return estimate;
    }

    /**
     * Called by the partition thread only.
     */
    @Override
    public void adjustEstimateBy(long adjustment) {
        // A read-modify-write that is not atomic; correct only while a single thread adjusts it.
        estimate += adjustment;
    }

    @Override
    public long calculateValueCost(TieredStoreRecord record) {
        // The whole record size, with key, metadata and padding, not the value alone.
        return record.size();
    }

    @Override
    public void reset() {
        estimate = 0L;
    }
}

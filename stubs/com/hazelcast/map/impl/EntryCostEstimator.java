// Stand-in for the hosting platform's entry cost estimator contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl;

/**
 * Keeps an estimate of the memory the entries of a map take.
 *
 * @param <K> the type of the keys
 * @param <R> the type of the records
 */
public interface EntryCostEstimator<K, R> {

    /**
     * @return the current estimate in bytes
     */
    long getEstimate();

    void adjustEstimateBy(long adjustment);

    /**
     * @return the cost in bytes of the record's value
     */
    long calculateValueCost(R record);

    void reset();
}

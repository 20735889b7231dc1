// Stand-in for the hosting platform's factory of entry cost estimators (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl;

/**
 * Gives the entry cost estimators of maps.
 */
public final class OwnedEntryCostEstimatorFactory {

    /**
     * An estimator for maps that keep no statistics: every cost is zero.
     */
    @SuppressWarnings("rawtypes")
    public static final EntryCostEstimator ZERO_SIZE_ESTIMATOR = new ZeroEntryCostEstimator();

    private OwnedEntryCostEstimatorFactory() {
    }

    private static final class ZeroEntryCostEstimator implements EntryCostEstimator<Object, Object> {

        @Override
        public long getEstimate() {
            return 0;
        }

        @Override
        public void adjustEstimateBy(long adjustment) {
        }

        @Override
        public long calculateValueCost(Object record) {
            return 0;
        }

        @Override
        public void reset() {
        }
    }
}

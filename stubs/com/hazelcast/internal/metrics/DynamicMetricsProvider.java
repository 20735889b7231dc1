// Stand-in for the hosting platform's dynamic metrics provider contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.metrics;

/**
 * Hands its current figures to each metrics collection.
 */
@FunctionalInterface
public interface DynamicMetricsProvider {

    /**
     * @param descriptor a fresh descriptor for this provider to fill in or copy
     */
    void provideDynamicMetrics(MetricDescriptor descriptor, MetricsCollectionContext context);
}

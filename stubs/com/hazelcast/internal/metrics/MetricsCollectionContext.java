// Stand-in for the hosting platform's metrics collection context (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.metrics;

/**
 * Takes the figures of one metrics collection.
 */
@FunctionalInterface
public interface MetricsCollectionContext {

    /**
     * Takes the figure of the metric named by the descriptor with {@code name} as its metric
     * name; the descriptor is not changed.
     */
    void collect(MetricDescriptor descriptor, String name, long value);
}

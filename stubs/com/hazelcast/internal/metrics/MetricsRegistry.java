// Stand-in for the hosting platform's metrics registry (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.metrics;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the metrics providers of the member and collects their figures on demand.
 */
public class MetricsRegistry {

    private final Set<DynamicMetricsProvider> dynamicMetricsProviders = new CopyOnWriteArraySet<>();

    public void registerDynamicMetricsProvider(DynamicMetricsProvider provider) {
        dynamicMetricsProviders.add(provider);
    }

    /**
     * Asks every provider for its current figures.
     *
     * @return the figures by {@link MetricDescriptor#metricString() full metric name}, sorted by name
     */
    public Map<String, Long> collect() {
        Map<String, Long> figures = new TreeMap<>();
        MetricsCollectionContext context = (descriptor, name, value) ->
                figures.put(descriptor.copy().withMetric(name).metricString(), value);
        for (DynamicMetricsProvider provider : dynamicMetricsProviders) {
            provider.provideDynamicMetrics(new MetricDescriptor(), context);
        }
        return figures;
    }
}

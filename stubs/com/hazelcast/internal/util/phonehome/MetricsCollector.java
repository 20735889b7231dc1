// Stand-in for the hosting platform's phone-home metrics collector contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util.phonehome;

import com.hazelcast.instance.impl.Node;

import java.util.function.BiConsumer;

/**
 * Hands figures of the member to a phone-home report.
 */
@FunctionalInterface
public interface MetricsCollector {

    /**
     * Hands each figure, as a parameter name and value, to the consumer.
     */
    void forEachMetric(Node node, BiConsumer<String, String> metricsConsumer);
}

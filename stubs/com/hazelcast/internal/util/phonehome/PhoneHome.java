// Stand-in for the hosting platform's phone-home base (not part of the tiered store); only the members this code calls. It builds the report and sends nothing.
package com.hazelcast.internal.util.phonehome;

import com.hazelcast.instance.GeneratedEnterpriseBuildProperties;
import com.hazelcast.instance.impl.Node;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Builds the phone-home report of a member: the version, the member's UUID and the member count,
 * then the figures of the registered collectors.
 */
public class PhoneHome {

    protected final Node hazelcastNode;

    private final Set<MetricsCollector> metricsCollectors = new CopyOnWriteArraySet<>();

    public PhoneHome(Node hazelcastNode) {
        this.hazelcastNode = hazelcastNode;
    }

    /**
     * Adds a collector to the report; a collector added already is not added again.
     */
    public void registerMetricsCollector(MetricsCollector metricsCollector) {
        metricsCollectors.add(metricsCollector);
    }

    /**
     * This stub only builds the report; the platform's phone home also sends it.
     */
    public PhoneHomeParameterCreator createParameters() {
        PhoneHomeParameterCreator parameters = new PhoneHomeParameterCreator()
                .addParam("version", GeneratedEnterpriseBuildProperties.VERSION)
                .addParam("m", hazelcastNode.getThisUuid().toString())
                .addParam("mc", String.valueOf(hazelcastNode.getClusterService().getMembers().size()));
        for (MetricsCollector metricsCollector : metricsCollectors) {
            metricsCollector.forEachMetric(hazelcastNode, parameters::addParam);
        }
        return parameters;
    }
}

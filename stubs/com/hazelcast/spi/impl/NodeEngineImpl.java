// Stand-in for the hosting platform's node engine (not part of the tiered store); only the members this code calls.
package com.hazelcast.spi.impl;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.metrics.MetricsRegistry;
import com.hazelcast.internal.partition.InternalPartitionService;
import com.hazelcast.internal.partition.impl.InternalPartitionServiceImpl;
import com.hazelcast.spi.properties.ClusterProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The node engine of a member: its services by name, its partition service (with the partition
 * count of the node's properties) and its metrics registry.
 */
public class NodeEngineImpl implements NodeEngine {

    private final InternalPartitionService partitionService;
    private final MetricsRegistry metricsRegistry = new MetricsRegistry();
    private final ConcurrentMap<String, Object> services = new ConcurrentHashMap<>();

    public NodeEngineImpl(Node node) {
        int partitionCount = node.getProperties().getInteger(ClusterProperty.PARTITION_COUNT);
        this.partitionService = new InternalPartitionServiceImpl(partitionCount);
    }

    @Override
    public InternalPartitionService getPartitionService() {
        return partitionService;
    }

    public MetricsRegistry getMetricsRegistry() {
        return metricsRegistry;
    }

    /**
     * @throws IllegalArgumentException if a service is registered under that name already
     */
    public void registerService(String serviceName, Object service) {
        if (services.putIfAbsent(serviceName, service) != null) {
            throw new IllegalArgumentException("Service[" + serviceName + "] is already registered!");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(String serviceName) {
        T service = (T) services.get(serviceName);
        if (service == null) {
            throw new HazelcastException("Service with name '" + serviceName + "' not found!");
        }
        return service;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getServiceOrNull(String serviceName) {
        return (T) services.get(serviceName);
    }
}

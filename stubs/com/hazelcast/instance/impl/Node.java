// Stand-in for the hosting platform's member node (not part of the tiered store); only the members this code calls.
package com.hazelcast.instance.impl;

import com.hazelcast.cluster.impl.MemberImpl;
import com.hazelcast.config.Config;
import com.hazelcast.internal.cluster.impl.ClusterServiceImpl;
import com.hazelcast.license.domain.License;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.spi.impl.NodeEngineImpl;
import com.hazelcast.spi.properties.HazelcastProperties;

import java.util.UUID;

/**
 * A member: its configuration and properties, its UUID, the cluster it is in (at first itself
 * alone, as a data member) and its node engine.
 */
public class Node {

    public final HazelcastInstanceImpl hazelcastInstance;

    private final Config config;
    private final HazelcastProperties properties;
    private final UUID thisUuid;
    private final ClusterServiceImpl clusterService;
    private final NodeExtension nodeExtension;
    private final NodeEngineImpl nodeEngine;

    /**
     * @param instanceName the name of the member instance, e.g. for thread names
     */
    public Node(String instanceName, Config config, UUID thisUuid, License license) {
        this.hazelcastInstance = new HazelcastInstanceImpl(instanceName);
        this.config = config;
        this.properties = new HazelcastProperties(config.getProperties());
        this.thisUuid = thisUuid;
        // The local member is always a data member here. In Hazelcast it is a lite member when its
        // configuration says so.
        this.clusterService = new ClusterServiceImpl(new MemberImpl(thisUuid, false));
        this.nodeExtension = new EnterpriseNodeExtension(license);
        this.nodeEngine = new NodeEngineImpl(this);
    }

    public Config getConfig() {
        return config;
    }

    /**
     * @return the properties of the configuration, with the system properties and defaults behind them
     */
    public HazelcastProperties getProperties() {
        return properties;
    }

    public ILogger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public UUID getThisUuid() {
        return thisUuid;
    }

    public ClusterServiceImpl getClusterService() {
        return clusterService;
    }

    /**
     * @return whether this member is the master of the cluster
     */
    public boolean isMaster() {
        return clusterService.isMaster();
    }

    public NodeExtension getNodeExtension() {
        return nodeExtension;
    }

    public NodeEngineImpl getNodeEngine() {
        return nodeEngine;
    }
}

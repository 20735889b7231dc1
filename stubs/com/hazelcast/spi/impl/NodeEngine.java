// Stand-in for the hosting platform's node engine (not part of the tiered store); only the members this code calls.
package com.hazelcast.spi.impl;

import com.hazelcast.internal.partition.InternalPartitionService;

/**
 * Gives the services of the member.
 */
public interface NodeEngine {

    InternalPartitionService getPartitionService();

    /**
     * @return the service registered under that name
     * @throws com.hazelcast.core.HazelcastException if there is none
     */
    <T> T getService(String serviceName);

    /**
     * @return the service registered under that name, or {@code null} if there is none
     */
    <T> T getServiceOrNull(String serviceName);
}

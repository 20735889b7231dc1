// Stand-in for the hosting platform's cluster member contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.cluster;

import java.util.UUID;

/**
 * A member of the cluster.
 */
public interface Member {

    UUID getUuid();

    /**
     * @return whether the member holds no partitions
     */
    boolean isLiteMember();
}

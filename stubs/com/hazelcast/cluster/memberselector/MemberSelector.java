// Stand-in for the hosting platform's member selector contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.cluster.memberselector;

import com.hazelcast.cluster.Member;

/**
 * Picks members of the cluster.
 */
@FunctionalInterface
public interface MemberSelector {

    boolean select(Member member);
}

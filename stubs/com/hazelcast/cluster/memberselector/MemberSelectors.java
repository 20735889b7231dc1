// Stand-in for the hosting platform's member selectors (not part of the tiered store); only the members this code calls.
package com.hazelcast.cluster.memberselector;

/**
 * Common member selectors.
 */
public final class MemberSelectors {

    /**
     * Picks the members that hold partitions, i.e. are not lite members.
     */
    public static final MemberSelector DATA_MEMBER_SELECTOR = member -> !member.isLiteMember();

    private MemberSelectors() {
    }
}

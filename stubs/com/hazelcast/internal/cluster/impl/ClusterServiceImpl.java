// Stand-in for the hosting platform's cluster service (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.cluster.impl;

import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.memberselector.MemberSelector;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Knows the members of the cluster in the order they joined; the oldest member is the master.
 * It starts with the local member alone.
 */
public class ClusterServiceImpl {

    private final Member localMember;
    private volatile Set<Member> members;

    public ClusterServiceImpl(Member localMember) {
        this.localMember = localMember;
        this.members = Collections.singleton(localMember);
    }

    /**
     * @return the members, oldest first
     */
    public Set<Member> getMembers() {
        return members;
    }

    /**
     * @return the number of members the selector picks
     */
    public int getSize(MemberSelector selector) {
        int size = 0;
        for (Member member : members) {
            if (selector.select(member)) {
                size++;
            }
        }
        return size;
    }

    /**
     * @return whether the local member is the oldest member
     */
    public boolean isMaster() {
        Set<Member> current = members;
        return !current.isEmpty() && current.iterator().next().equals(localMember);
    }

    /**
     * Adds a member that joined the cluster, as the youngest.
     */
    public synchronized void addMember(Member member) {
        Set<Member> updated = new LinkedHashSet<>(members);
        updated.add(member);
        members = Collections.unmodifiableSet(updated);
    }

    /**
     * Removes a member that left the cluster.
     */
    public synchronized void removeMember(Member member) {
        Set<Member> updated = new LinkedHashSet<>(members);
        updated.remove(member);
        members = Collections.unmodifiableSet(updated);
    }
}

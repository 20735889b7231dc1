// Stand-in for the hosting platform's cluster member (not part of the tiered store); only the members this code calls.
package com.hazelcast.cluster.impl;

import com.hazelcast.cluster.Member;

import java.util.UUID;

/**
 * A member of the cluster, known by its UUID.
 */
public class MemberImpl implements Member {

    private final UUID uuid;
    private final boolean liteMember;

    public MemberImpl(UUID uuid, boolean liteMember) {
        this.uuid = uuid;
        this.liteMember = liteMember;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean isLiteMember() {
        return liteMember;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MemberImpl && uuid.equals(((MemberImpl) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "Member[" + uuid + (liteMember ? ", lite" : "") + ']';
    }
}

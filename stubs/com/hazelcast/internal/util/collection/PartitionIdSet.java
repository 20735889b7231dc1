// Stand-in for the hosting platform's set of partition ids (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util.collection;

import java.util.BitSet;

/**
 * A set of the ids of partitions {@code 0 .. partitionCount - 1}, one bit each. Not thread-safe.
 */
public class PartitionIdSet {

    private final BitSet bitSet;

    public PartitionIdSet(int partitionCount) {
        this.bitSet = new BitSet(partitionCount);
    }
}

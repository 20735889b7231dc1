// Stand-in for the hosting platform's set of partition ids (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util.collection;

import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set of the ids of partitions {@code 0 .. partitionCount - 1}, one bit each. Not thread-safe.
 */
public class PartitionIdSet extends AbstractSet<Integer> {

    private final int partitionCount;
    private final BitSet bitSet;

    public PartitionIdSet(int partitionCount) {
        this.partitionCount = partitionCount;
        this.bitSet = new BitSet(partitionCount);
    }

    public int getPartitionCount() {
        return partitionCount;
    }

    /**
     * @return whether the id was not in the set before
     */
    public boolean add(int partitionId) {
        boolean absent = !bitSet.get(partitionId);
        bitSet.set(partitionId);
        return absent;
    }

    @Override
    public boolean add(Integer partitionId) {
        return add(partitionId.intValue());
    }

    /**
     * @return whether the id was in the set
     */
    public boolean remove(int partitionId) {
        boolean present = bitSet.get(partitionId);
        bitSet.clear(partitionId);
        return present;
    }

    @Override
    public boolean remove(Object o) {
        return o instanceof Integer && remove(((Integer) o).intValue());
    }

    public boolean contains(int partitionId) {
        return bitSet.get(partitionId);
    }

    @Override
    public boolean contains(Object o) {
        return o instanceof Integer && contains(((Integer) o).intValue());
    }

    @Override
    public int size() {
        return bitSet.cardinality();
    }

    @Override
    public boolean isEmpty() {
        return bitSet.isEmpty();
    }

    @Override
    public void clear() {
        bitSet.clear();
    }

    /**
     * @return the ids in ascending order
     */
    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int next = bitSet.nextSetBit(0);
            private int last = -1;

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @Override
            public Integer next() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }
                last = next;
                next = bitSet.nextSetBit(next + 1);
                return last;
            }

            @Override
            public void remove() {
                if (last < 0) {
                    throw new IllegalStateException();
                }
                bitSet.clear(last);
                last = -1;
            }
        };
    }
}

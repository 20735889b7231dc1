// Stand-in for the hosting platform's iteration cursor (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.iteration;

/**
 * Where an iteration over a table stands: the index of the next slot to visit and the size of the
 * table when the pointer was made.
 */
public class IterationPointer {

    private int index;
    private int size;

    public IterationPointer(int index, int size) {
        this.index = index;
        this.size = size;
    }

    public IterationPointer(IterationPointer other) {
        this(other.index, other.size);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "IterationPointer{index=" + index + ", size=" + size + '}';
    }
}

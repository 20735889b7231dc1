// Stand-in for the hosting platform's native memory block (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.memory;

/**
 * A block of native memory: its base address and its size in bytes.
 */
public class MemoryBlock {

    protected long address;
    protected int size;

    public MemoryBlock() {
    }

    public MemoryBlock(long address, int size) {
        this.address = address;
        this.size = size;
    }

    public long address() {
        return address;
    }

    public int size() {
        return size;
    }
}

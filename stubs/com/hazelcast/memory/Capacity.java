// Stand-in for the hosting platform's memory capacity value (not part of the tiered store); only the members this code calls.
package com.hazelcast.memory;

/**
 * An amount of memory: a value and the unit it is given in.
 */
public final class Capacity {

    private final long value;
    private final MemoryUnit unit;

    public Capacity(long value, MemoryUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static Capacity of(long value, MemoryUnit unit) {
        return new Capacity(value, unit);
    }

    /**
     * @return the capacity in bytes
     */
    public long bytes() {
        return unit.toBytes(value);
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}

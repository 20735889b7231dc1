// Stand-in for the hosting platform's memory unit enum (not part of the tiered store); only the members this code calls.
package com.hazelcast.memory;

/**
 * Units of memory size, each 1024 times the one before. Conversions to a larger unit round down.
 */
public enum MemoryUnit {

    BYTES(0),
    KILOBYTES(10),
    MEGABYTES(20),
    GIGABYTES(30);

    private final int shift;

    MemoryUnit(int shift) {
        this.shift = shift;
    }

    public long toBytes(long value) {
        return convert(value, BYTES);
    }

    public long toMegaBytes(long value) {
        return convert(value, MEGABYTES);
    }

    public long toGigaBytes(long value) {
        return convert(value, GIGABYTES);
    }

    private long convert(long value, MemoryUnit target) {
        return shift >= target.shift ? value * (1L << (shift - target.shift)) : value / (1L << (target.shift - shift));
    }
}

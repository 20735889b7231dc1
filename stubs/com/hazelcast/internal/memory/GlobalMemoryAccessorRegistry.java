// Stand-in for the hosting platform's registry of native memory accessors (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.memory;

/**
 * Gives the process-wide native memory accessor.
 */
public final class GlobalMemoryAccessorRegistry {

    /**
     * Accessor for native memory; the supported platforms allow unaligned access.
     */
    public static final MemoryAccessor AMEM = new MemoryAccessor();

    private GlobalMemoryAccessorRegistry() {
    }
}

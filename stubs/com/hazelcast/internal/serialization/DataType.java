// Stand-in for the hosting platform's kinds of serialized data (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.serialization;

/**
 * Where the bytes of a {@link Data} live.
 */
public enum DataType {
    /**
     * On the Java heap.
     */
    HEAP,
    /**
     * In native memory.
     */
    NATIVE
}

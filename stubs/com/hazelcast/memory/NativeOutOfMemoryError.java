// Stand-in for the hosting platform's native out-of-memory error (not part of the tiered store); only the members this code calls.
package com.hazelcast.memory;

/**
 * Thrown when native memory cannot be allocated.
 */
public class NativeOutOfMemoryError extends Error {

    public NativeOutOfMemoryError(String message, Throwable cause) {
        super(message, cause);
    }
}

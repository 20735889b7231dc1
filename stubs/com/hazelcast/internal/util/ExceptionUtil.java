// Stand-in for the hosting platform's exception helpers (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util;

/**
 * Exception helpers.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Throws the throwable unchecked: errors and runtime exceptions as they are, checked ones
     * wrapped in a {@link RuntimeException}. Declared to return so callers can write
     * {@code throw rethrow(t)}.
     */
    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        // The platform wraps checked throwables in HazelcastException; this stub uses
        // RuntimeException.
        throw new RuntimeException(t);
    }
}

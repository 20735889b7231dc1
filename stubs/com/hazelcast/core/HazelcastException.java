// Stand-in for the hosting platform's base runtime exception (not part of the tiered store); only the members this code calls.
package com.hazelcast.core;

/**
 * Thrown when the member fails at something it was asked to do.
 */
public class HazelcastException extends RuntimeException {

    public HazelcastException(String message) {
        super(message);
    }

    public HazelcastException(String message, Throwable cause) {
        super(message, cause);
    }
}

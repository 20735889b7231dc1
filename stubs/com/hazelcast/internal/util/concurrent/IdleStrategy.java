// Stand-in for the hosting platform's idle strategy contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util.concurrent;

/**
 * How a thread waits between attempts that found nothing to do.
 */
public interface IdleStrategy {

    /**
     * Idles once.
     *
     * @param n how many times in a row the caller has idled so far
     * @return whether the longest pause has been reached
     */
    boolean idle(long n);
}

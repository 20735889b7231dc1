// Stand-in for the hosting platform's backoff idle strategy (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util.concurrent;

import java.util.concurrent.locks.LockSupport;

import static java.lang.Math.min;

/**
 * Spins first, then yields, then parks for a time that doubles with every further call, from the
 * minimum up to the maximum park period.
 */
public class BackoffIdleStrategy implements IdleStrategy {

    private final long yieldThreshold;
    private final long parkThreshold;
    private final long minParkPeriodNs;
    private final long maxParkPeriodNs;
    private final int maxShift;

    public BackoffIdleStrategy(long maxSpins, long maxYields, long minParkPeriodNs, long maxParkPeriodNs) {
        if (maxSpins < 0 || maxYields < 0 || minParkPeriodNs < 1 || maxParkPeriodNs < minParkPeriodNs) {
            throw new IllegalArgumentException("maxSpins=" + maxSpins + ", maxYields=" + maxYields
                    + ", minParkPeriodNs=" + minParkPeriodNs + ", maxParkPeriodNs=" + maxParkPeriodNs);
        }
        this.yieldThreshold = maxSpins;
        this.parkThreshold = maxSpins + maxYields;
        this.minParkPeriodNs = minParkPeriodNs;
        this.maxParkPeriodNs = maxParkPeriodNs;
        this.maxShift = Long.numberOfLeadingZeros(minParkPeriodNs) - Long.numberOfLeadingZeros(maxParkPeriodNs);
    }

    @Override
    public boolean idle(long n) {
        if (n < yieldThreshold) {
            Thread.onSpinWait();
            return false;
        }
        if (n < parkThreshold) {
            Thread.yield();
            return false;
        }
        long parkTime = parkTime(n);
        LockSupport.parkNanos(parkTime);
        return parkTime == maxParkPeriodNs;
    }

    long parkTime(long n) {
        long shift = n - parkThreshold;
        if (shift >= maxShift) {
            return shift > maxShift ? maxParkPeriodNs : min(minParkPeriodNs << shift, maxParkPeriodNs);
        }
        return minParkPeriodNs << shift;
    }
}

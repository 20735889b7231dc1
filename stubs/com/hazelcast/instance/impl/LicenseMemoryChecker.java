// Stand-in for the hosting platform's license memory checker (not part of the tiered store); only the members this code calls.
package com.hazelcast.instance.impl;

import com.hazelcast.license.domain.License;
import com.hazelcast.memory.MemoryUnit;

import java.util.BitSet;

/**
 * Compares the memory the member uses with what its license allows. Bit {@code i} of a flag set
 * is set once a usage of at least {@link #memoryBitFlagToLimit(int) memoryBitFlagToLimit(i)}
 * percent of the allowance was seen, and stays set. An allowance of 0 is no limit: no flag is
 * ever set for it.
 */
public class LicenseMemoryChecker {

    private static final int[] LIMIT_PERCENTAGES = {80, 90, 100};
    private static final int HUNDRED_PERCENT = 100;

    private final long allowedHdMemoryBytes;
    private final long allowedTsMemoryBytes;
    private final BitSet hdMemoryLimitFlags = new BitSet(LIMIT_PERCENTAGES.length);
    private final BitSet tsMemoryLimitFlags = new BitSet(LIMIT_PERCENTAGES.length);
    private long maxTSMemoryConsumption;

    public LicenseMemoryChecker(License license) {
        this.allowedHdMemoryBytes = MemoryUnit.GIGABYTES.toBytes(license.getAllowedNativeMemorySize());
        this.allowedTsMemoryBytes = MemoryUnit.GIGABYTES.toBytes(license.getAllowedTieredStoreSize());
    }

    /**
     * @return the limit, in percent of the allowance, that the flag bit stands for
     */
    public static int memoryBitFlagToLimit(int bit) {
        return LIMIT_PERCENTAGES[bit];
    }

    /**
     * Takes a reading of the native memory in use, in bytes.
     */
    public synchronized void checkHdMemoryUsage(long usedBytes) {
        setReachedLimits(hdMemoryLimitFlags, usedBytes, allowedHdMemoryBytes);
    }

    /**
     * Takes a reading of the tiered store memory in use, in bytes.
     */
    public synchronized void checkTsMemoryUsage(long usedBytes) {
        maxTSMemoryConsumption = Math.max(maxTSMemoryConsumption, usedBytes);
        setReachedLimits(tsMemoryLimitFlags, usedBytes, allowedTsMemoryBytes);
    }

    /**
     * @return a copy of the native memory limit flags
     */
    public synchronized BitSet getHdMemoryLimitFlags() {
        return (BitSet) hdMemoryLimitFlags.clone();
    }

    /**
     * @return a copy of the tiered store memory limit flags
     */
    public synchronized BitSet getTsMemoryLimitFlags() {
        return (BitSet) tsMemoryLimitFlags.clone();
    }

    /**
     * @return the highest tiered store memory reading so far, in bytes
     */
    public synchronized long getMaxTSMemoryConsumption() {
        return maxTSMemoryConsumption;
    }

    private static void setReachedLimits(BitSet flags, long usedBytes, long allowedBytes) {
        if (allowedBytes == 0) {
            return;
        }
        for (int i = 0; i < LIMIT_PERCENTAGES.length; i++) {
            // compared as usedBytes / allowedBytes >= limit / 100, without overflow for any size
            if ((double) usedBytes * HUNDRED_PERCENT >= (double) allowedBytes * LIMIT_PERCENTAGES[i]) {
                flags.set(i);
            }
        }
    }
}

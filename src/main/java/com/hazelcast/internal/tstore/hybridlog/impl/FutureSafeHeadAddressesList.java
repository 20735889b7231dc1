package com.hazelcast.internal.tstore.hybridlog.impl;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The head addresses that become safe with an epoch: a head address advanced by a bump at epoch E
 * is the safe head for the threads in an epoch above E, while the closed pages stay readable to
 * the threads still in E or below. An entry is dropped once its epoch action has moved the safe
 * head address of the log.
 *
 * <p>
 * A head advance is prepared before its bump and finalized within it, so a reader can wait until
 * the epoch of a head covering its address is known.
 * </p>
 */
class FutureSafeHeadAddressesList {
    private final HybridLogImpl log;
    /** epoch -> head address safe above that epoch */
    private final ConcurrentSkipListMap<Long, Long> headAddressesByEpoch = new ConcurrentSkipListMap<>();
    private final Queue<Long> pendingPreparations = new ConcurrentLinkedQueue<>();

    FutureSafeHeadAddressesList(HybridLogImpl log) {
        this.log = log;
    }

    void prepare(long newHeadAddress) {
        pendingPreparations.add(newHeadAddress);
    }

    void finalizeWithEpoch(long epoch, long newHeadAddress) {
        // Two bumps finalized at the same epoch keep the higher head, so the head recorded for an
        // epoch never moves back.
        headAddressesByEpoch.merge(epoch, newHeadAddress, Math::max);
        // Removes one occurrence only, so a head address prepared twice stays pending until it is
        // finalized twice.
        pendingPreparations.remove(newHeadAddress);
    }

    /**
     * Waits while a head advance past the given address is prepared but not finalized yet.
     */
    void waitUntilPreparationsDrainedFor(long logicalAddress) {
        // There is no timeout: the wait ends only when every preparation covering the address is
        // finalized.
        while (isPreparationPendingFor(logicalAddress)) {
            Thread.onSpinWait();
        }
    }

    private boolean isPreparationPendingFor(long logicalAddress) {
        for (Long headAddress : pendingPreparations) {
            // Strictly above: a head equal to the address does not pass it, so it does not make
            // the reader wait.
            if (headAddress > logicalAddress) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the highest head address safe for a thread in the given epoch, or -1 if none is
     * recorded
     */
    long getSafeHeadAddressForEpoch(long epoch) {
        long safeHeadAddress = -1L;
        // Only epochs strictly below the given one count. Example: entries {5 -> 100, 7 -> 300};
        // epoch 7 gives 100, epoch 8 gives 300, and epoch 5 gives -1.
        for (Long headAddress : headAddressesByEpoch.headMap(epoch, false).values()) {
            safeHeadAddress = Math.max(safeHeadAddress, headAddress);
        }
        return safeHeadAddress;
    }

    /**
     * Drops the entries up to and including the given epoch.
     */
    void cleanUpToEpoch(long epoch) {
        // Inclusive, unlike the strict lookup above; only entries for epochs above the given one
        // remain.
        headAddressesByEpoch.headMap(epoch, true).clear();
    }

    String debugInfo() {
        StringBuilder sb = new StringBuilder("FutureSafeHeadAddresses{entries=[");
        String separator = "";
        for (Map.Entry<Long, Long> entry : headAddressesByEpoch.entrySet()) {
            sb.append(separator).append(entry.getKey()).append(" -> ").append(log.prettyFormat(entry.getValue()));
            separator = ", ";
        }
        sb.append("], pendingPreparations=[");
        separator = "";
        for (Long headAddress : pendingPreparations) {
            sb.append(separator).append(log.prettyFormat(headAddress));
            separator = ", ";
        }
        return sb.append("]}").toString();
    }
}

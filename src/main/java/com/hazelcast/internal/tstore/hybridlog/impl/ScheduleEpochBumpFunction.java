package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.Epoch;

import java.util.function.LongConsumer;

/**
 * Queues an epoch bump that is carried out with the next bump of the hybrid log's epoch.
 */
@FunctionalInterface
interface ScheduleEpochBumpFunction {

    /**
     * @param action        the action to run once the bumped epoch is safe
     * @param epochConsumer receives the epoch the bump is made at, before it is incremented
     */
    void scheduleEpochBump(Epoch.Action action, LongConsumer epochConsumer);
}

package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.Epoch;

import java.util.function.LongConsumer;

/**
 * An epoch bump waiting to be folded into the next bump of the epoch: the action runs once the
 * bumped epoch is safe, the consumer receives the epoch the bump is made at.
 */
final class FutureEpochBump {
    /**
     * Runs only once the bumped epoch is safe, not when the bump is made.
     */
    final Epoch.Action action;
    final LongConsumer epochConsumer;

    /**
     * Keeps both references as given; neither is checked nor copied here.
     */
    FutureEpochBump(Epoch.Action action, LongConsumer epochConsumer) {
        this.action = action;
        this.epochConsumer = epochConsumer;
    }
}

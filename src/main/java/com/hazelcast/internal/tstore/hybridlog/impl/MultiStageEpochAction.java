package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.Epoch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongConsumer;

/**
 * An epoch action made of stages, run in the order they were added, each with the epoch the
 * action was triggered at. Stages may be added by another thread until the action is queued.
 */
class MultiStageEpochAction implements Epoch.Action {
    /**
     * Copy-on-write, so a stage added while run() iterates does not disturb it; that run sees only
     * the stages present when it began.
     */
    private final List<LongConsumer> stages = new CopyOnWriteArrayList<>();

    MultiStageEpochAction() {
    }

    MultiStageEpochAction(LongConsumer firstStage) {
        stages.add(firstStage);
    }

    void addStage(LongConsumer stage) {
        stages.add(stage);
    }

    @Override
    public void run(int threadIndex, long actionEpoch) {
        for (LongConsumer stage : stages) {
            stage.accept(actionEpoch);
        }
    }
}

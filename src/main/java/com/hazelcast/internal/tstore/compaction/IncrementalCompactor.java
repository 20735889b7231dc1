package com.hazelcast.internal.tstore.compaction;

/**
 * A compactor run in several calls, each resuming where the previous one stopped.
 */
public interface IncrementalCompactor extends Compactor {

    /**
     * @param withTimeout whether to stop once the compactor's time slice is used up
     */
    void compact(boolean withTimeout);

    /**
     * Once true, CompactionManager makes no further compact call for the job.
     */
    boolean isDone();
}

/*
 * Keeps running counters of a hybrid log's events in LongAdders, so many threads can record them
 * at once without contention. Each timed event increments a count and adds the elapsed
 * nanoseconds, measured from a start the caller took, to a paired total; the total divided by the
 * count gives the mean, e.g. 3 page writes adding 6,000,000 ns average 2 ms each. Compactions are
 * followed through their lifecycle: queued, started with the time spent waiting in the queue, and
 * finished, with failures counted apart.
 */
package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.compaction.CompactorMetrics;

import java.util.concurrent.atomic.LongAdder;

/**
 * Counters of a hybrid log: tail pages, allocation stalls, page writes, record reads, and compactions.
 * Durations are in nanoseconds; each {@code startNs} comes from {@link System#nanoTime()}.
 */
public class HybridLogImplMetrics {
    private final LongAdder tailPages = new LongAdder();
    private final LongAdder allocationStalls = new LongAdder();
    private final LongAdder allocationStallNanos = new LongAdder();
    private final LongAdder pagesWritten = new LongAdder();
    private final LongAdder pageWriteNanos = new LongAdder();
    private final LongAdder readRecordHits = new LongAdder();
    private final LongAdder readRecordMisses = new LongAdder();
    private final LongAdder recordsReadFromDevice = new LongAdder();
    private final LongAdder recordReadFromDeviceNanos = new LongAdder();
    private final LongAdder compactionsQueued = new LongAdder();
    private final LongAdder compactionsStarted = new LongAdder();
    private final LongAdder compactionQueueWaitNanos = new LongAdder();
    private final LongAdder compactionsFinished = new LongAdder();
    private final LongAdder compactionsFailed = new LongAdder();
    private final LongAdder compactionNanos = new LongAdder();

    /**
     * Called when the tail moves onto a new page.
     */
    void onTailPageAdvanced() {
        tailPages.increment();
    }

    void onAllocationStall(long startNs) {
        allocationStalls.increment();
        // The duration is measured at the moment of this call, so it must be made as soon as the
        // stall ends, or the waiting time reported grows by the delay.
        allocationStallNanos.add(System.nanoTime() - startNs);
    }

    void onPageWritten(long startNs) {
        pagesWritten.increment();
        pageWriteNanos.add(System.nanoTime() - startNs);
    }

    void onReadRecordHit() {
        readRecordHits.increment();
    }

    void onReadRecordMiss() {
        readRecordMisses.increment();
    }

    void onRecordReadFromDeviceCompleted(long startNs) {
        recordsReadFromDevice.increment();
        recordReadFromDeviceNanos.add(System.nanoTime() - startNs);
    }

    public void onCompactionQueued() {
        compactionsQueued.increment();
    }

    /**
     * @param createdAtNanos when the compaction was queued
     */
    public void onCompactionStart(long createdAtNanos) {
        compactionsStarted.increment();
        // The queue wait runs from queueing to this start, e.g. a compaction queued at 1,000 ns
        // and started at 4,500 ns adds 3,500 ns.
        compactionQueueWaitNanos.add(System.nanoTime() - createdAtNanos);
    }

    public void onCompactionFinish(CompactorMetrics compactorMetrics, boolean failed) {
        // Every finish is counted, failed or not, so finished minus failed gives the successful
        // compactions; the duration comes from the compactor's own metrics rather than from a
        // start time passed here.
        compactionsFinished.increment();
        if (failed) {
            compactionsFailed.increment();
        }
        compactionNanos.add(compactorMetrics.getCompactionTimeNs());
    }
}

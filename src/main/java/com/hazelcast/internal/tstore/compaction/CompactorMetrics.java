/*
 * Read-only figures of one compaction: how many records it visited and their total size, split
 * into dummy and non-dummy and into alive and dead, plus its timings.
 */
package com.hazelcast.internal.tstore.compaction;

/**
 * Figures of one compaction.
 */
public interface CompactorMetrics {

    long getDummyRecordsCnt();

    long getNonDummyRecordsCnt();

    long getAliveRecordsCnt();

    long getDeadRecordsCnt();

    long getVisitedRecordsCnt();

    long getVisitedRecordsSize();

    long getCompactionTimeNs();

    long getIoTimeNanos();

    long getDummyRecordsSize();

    long getNonDummyRecordsSize();

    long getAliveRecordsSize();

    long getDeadRecordsSize();
}

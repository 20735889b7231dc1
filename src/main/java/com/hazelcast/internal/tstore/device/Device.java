package com.hazelcast.internal.tstore.device;

import com.hazelcast.internal.tstore.compaction.Compactor;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.service.TStoreUserId;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

/**
 * Stores the pages a hybrid log evicts from memory, in segments of consecutive logical addresses,
 * and reads records and chunks back from them.
 */
public interface Device {

    String deviceName();

    String debugInfo();

    String segmentsInfo();

    void init(HybridLog hlog);

    /**
     * Writes {@code writeLength} bytes from native memory at {@code physicalAddress} to the
     * {@code logicalAddress}.
     */
    CompletableFuture<Void> writeAsync(long logicalAddress, long physicalAddress, int writeLength);

    CompletableFuture<byte[]> readAsync(long logicalAddress, int readLength);

    CompletableFuture<byte[]> readRecordAsync(long logicalAddress, RecordAccessor recordAccessor);

    byte[] read(long logicalAddress, int readLength);

    void read(long logicalAddress, byte[] buf);

    /**
     * @return the bytes of the whole record, exactly as long as the record
     */
    byte[] readRecord(long logicalAddress, RecordAccessor recordAccessor);

    byte[] readRecord(long logicalAddress, byte[] buf, RecordAccessor recordAccessor);

    byte[] readChunk(long logicalAddress, byte[] buf, ChunkAccessor chunkAccessor);

    /**
     * Deletes every segment below the one holding {@code oldestLogicalAddress}.
     */
    CompletableFuture<Void> truncateAsync(long oldestLogicalAddress);

    /**
     * Overload by segment number. An int argument picks this one, a long picks the address version
     * above.
     */
    CompletableFuture<Void> truncateAsync(int segmentNo);

    void truncate(int segmentNo);

    void dispose();

    long segmentFirstLogicalAddress(int segmentNo);

    long segmentLastLogicalAddress(int segmentNo);

    boolean containsLogicalAddress(long logicalAddress);

    int segmentNoOf(long logicalAddress);

    TStoreUserId userId();

    int partitionId();

    DeviceMetrics getMetrics();

    /**
     * @return the segment to compact next, or {@code null} if none can be compacted now
     */
    @Nullable
    Integer pollFileNoToCompact();

    boolean exceededGCThreshold();

    /**
     * Reports that the record at {@code logicalAddress} is no longer used.
     */
    void onGarbage(long logicalAddress, int recordLengthBytes);

    void onSegmentCompacted(int segmentNo);

    /**
     * The returned id is what deregisterCompactor takes.
     */
    long registerCompactor(Compactor compactor);

    void deregisterCompactor(long id);

    /**
     * Interrupts the running compactors and waits until they have all deregistered.
     */
    void terminateCompactors();

    /**
     * A pinned segment is one a caller still needs to read.
     */
    void pinSegment(int segmentNo);

    void unpinSegment(int segmentNo);
}

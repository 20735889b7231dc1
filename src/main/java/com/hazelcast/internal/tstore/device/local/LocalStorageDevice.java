/*
 * Maps the hybrid log's logical address space onto fixed-size files in one directory: segment n is
 * the file holding addresses n*maxLogFileSizeInBytes up to just below (n+1)*maxLogFileSizeInBytes.
 * Asynchronous reads, writes and truncations are wrapped as operations and submitted to the shared
 * executor, while the synchronous variants run the same operation code on the caller's thread. A
 * segment becomes known when its file handle is first opened; that registers a SegmentLock and
 * queues the file in CompactorFileQueue. Garbage reported through onGarbage feeds that queue and
 * may start an incremental compaction. init must run before anything calls isSegmentOnDevice,
 * which the queue uses when choosing files.
 */
package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.config.LocalDeviceConfig;
import com.hazelcast.internal.nio.IOUtil;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.Invariants;
import com.hazelcast.internal.tstore.PaddingUtil;
import com.hazelcast.internal.tstore.compaction.CompactionStats;
import com.hazelcast.internal.tstore.compaction.Compactor;
import com.hazelcast.internal.tstore.device.ChunkAccessor;
import com.hazelcast.internal.tstore.device.Device;
import com.hazelcast.internal.tstore.device.DeviceException;
import com.hazelcast.internal.tstore.device.DeviceMetrics;
import com.hazelcast.internal.tstore.device.DeviceOperationExecutor;
import com.hazelcast.internal.tstore.device.HybridLogFileHandle;
import com.hazelcast.internal.tstore.device.HybridLogFileHandlePool;
import com.hazelcast.internal.tstore.device.HybridLogFileHandleProvider;
import com.hazelcast.internal.tstore.device.RecordAccessor;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.spi.properties.HazelcastProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

public class LocalStorageDevice implements Device {

    private static final ILogger LOGGER = Logger.getLogger(LocalStorageDevice.class);

    /**
     * Per-file garbage accounting and the choice of which file to compact next; it is
     * package-visible and reads this device's isSegmentOnDevice.
     */
    final CompactorFileQueue compactorFileQueue;
    /**
     * A key here means the segment's file was opened through getLogHandleFromFileNo and not yet
     * deleted; containsLogicalAddress, getSegmentCount and pin/unpin all depend on this set, not
     * on the files on disk.
     */
    private final ConcurrentMap<Integer, SegmentLock> segmentLockByFileNo = new ConcurrentHashMap<>();

    private final HybridLogFileHandlePool handlePool;
    private final DeviceOperationExecutor operationExecutor;
    private final int storeId;
    private final int partitionId;
    private final LocalDeviceConfig deviceConfig;
    private final File storeDirPath;
    private final HybridLogFileHandleProvider handleProvider;
    private final TStoreUserId uid;
    private final CompactionStats compactionStats;
    private final int readPageSize;
    private final int writePageSize;
    private final LocalStorageDeviceMetrics metrics;

    /**
     * Keyed by ids from compactorIdGenerator; terminateCompactors waits on this object's monitor
     * until the map is empty, and deregisterCompactor wakes it.
     */
    private final Map<Long, Compactor> inProgressCompactors = new ConcurrentHashMap<>();
    private final AtomicLong compactorIdGenerator = new AtomicLong();
    private final long maxLogFileSizeInBytes;
    /**
     * Not final and not set by the constructor: it stays null until init is called, and
     * isSegmentOnDevice dereferences it.
     */
    private HybridLogImpl hybridLog;

    public LocalStorageDevice(int storeId, TStoreUserId uid,
                              LocalDeviceConfig deviceConfig,
                              int writePageSize, File storeDirPath,
                              HybridLogFileHandlePool handlePool,
                              DeviceOperationExecutor operationExecutor,
                              CompactionStats compactionStats,
                              int partitionId,
                              boolean cleanupFiles,
                              HazelcastProperties properties) {

        this.metrics = new LocalStorageDeviceMetrics(compactionStats);
        this.handlePool = handlePool;
        this.operationExecutor = operationExecutor;
        this.deviceConfig = deviceConfig;
        this.storeDirPath = storeDirPath;
        this.storeId = storeId;
        this.partitionId = partitionId;
        // Handles obtained through this provider are opened by getLogHandleFromFileNo, so opening
        // a segment's file also registers it and queues it for compaction.
        this.handleProvider = this::getLogHandleFromFileNo;
        this.uid = uid;
        this.compactionStats = compactionStats;
        this.maxLogFileSizeInBytes = compactionStats.getMaxLogFileSizeInBytes();
        this.readPageSize = deviceConfig.getBlockSize();
        this.writePageSize = writePageSize;
        // Existing .hl files are deleted before the device registers with the compaction stats, so
        // stale segments are never counted.
        if (cleanupFiles) {
            cleanupLogFiles(storeDirPath);
        }
        compactionStats.registerDevice(this);
        // The queue gets isSegmentOnDevice as its filter, so it never offers a segment whose
        // address range some thread still holds in memory.
        compactorFileQueue = new CompactorFileQueue(maxLogFileSizeInBytes, this::isSegmentOnDevice,
                compactionStats.getCompactorFlags(), properties, LOGGER);
    }

    public long getTotalGarbageInBytes() {
        return compactorFileQueue.getTotalGarbageInBytes();
    }

    public long getMaxLogFileSizeInBytes() {
        return maxLogFileSizeInBytes;
    }

    public File getStoreDirPath() {
        return storeDirPath;
    }

    public CompactionStats getCompactionStats() {
        return compactionStats;
    }

    @Override
    public String deviceName() {
        return deviceConfig.getName();
    }

    public int getStoreId() {
        return storeId;
    }

    @Override
    public String debugInfo() {
        return getClass().getSimpleName()
                + "\n\t- Device name: " + deviceName()
                + "\n\t- Store id: " + storeId
                + "\n\t- Directory: " + storeDirPath.getAbsolutePath()
                + "\n\t- Device page size: " + readPageSize;
    }

    @Override
    public String segmentsInfo() {
        return segmentLockByFileNo.toString();
    }

    @Override
    public CompletableFuture<Void> writeAsync(long logicalAddress, long physicalAddress, int writeLength) {
        // Writes are always one whole page at a page boundary; with a 4096-byte page, address 8192
        // passes and 8200 fails the assertion.
        assert writeLength == writePageSize;
        assert logicalAddress % writePageSize == 0;
        WriteOperation op = new WriteOperation(storeId, this, logicalAddress, physicalAddress, writeLength);
        return operationExecutor.submit(op);
    }

    @Override
    public CompletableFuture<byte[]> readAsync(long logicalAddress, int readLength) {
        ReadOperation op = new ReadOperation(storeId, this, logicalAddress, readLength);
        return operationExecutor.submit(op);
    }

    @Override
    public CompletableFuture<byte[]> readRecordAsync(long logicalAddress, RecordAccessor recordAccessor) {
        ReadRecordOperation op = new ReadRecordOperation(storeId, this, logicalAddress, recordAccessor);
        return operationExecutor.submit(op);
    }

    /**
     * See {@link #readAsync(long, int)}
     */
    @Override
    public byte[] read(long logicalAddress, int readLength) {
        byte[] data = new byte[readLength];
        return ReadOperation.run0(this, data, logicalAddress, readLength);
    }

    @Override
    public void read(long logicalAddress, byte[] buf) {
        ReadOperation.run0(this, buf, logicalAddress, buf.length);
    }

    @Override
    public byte[] readRecord(long logicalAddress, RecordAccessor recordAccessor) {
        // The buffer is one read page, the device block size from the config.
        byte[] data = new byte[readPageSize];
        return ReadRecordOperation.run0(this, data, logicalAddress, recordAccessor);
    }

    @Override
    public byte[] readRecord(long logicalAddress, byte[] buf, RecordAccessor recordAccessor) {
        return ReadRecordOperation.run0(this, buf, logicalAddress, recordAccessor);
    }

    @Override
    public byte[] readChunk(long logicalAddress, byte[] buf, ChunkAccessor chunkAccessor) {
        return ReadChunkOperation.run0(this, buf, logicalAddress, chunkAccessor);
    }

    /**
     * See {@link #truncate(int)}
     */
    @Override
    public CompletableFuture<Void> truncateAsync(long oldestLogicalAddress) {
        // Deletes every segment before the one holding the address: with 64 MB files, address 130
        // MB is in segment 2, so segments 0 and 1 go; an address in segment 0 leaves nothing to
        // delete.
        int oldestFileNo = segmentNoOf(oldestLogicalAddress);
        if (oldestFileNo == 0) {
            return CompletableFuture.completedFuture(null);
        }
        TruncateOperation op = new TruncateOperation(storeId, this, 0, oldestFileNo - 1);
        return operationExecutor.submit(op);
    }

    @Override
    public CompletableFuture<Void> truncateAsync(int segmentNo) {
        return truncateAsync(segmentNo, segmentNo);
    }

    private CompletableFuture<Void> truncateAsync(int fromSegmentNo, int toSegmentNoInclusive) {
        Invariants.lessThanOrEqual(fromSegmentNo, toSegmentNoInclusive);
        TruncateOperation op = new TruncateOperation(storeId, this, fromSegmentNo, toSegmentNoInclusive);
        return operationExecutor.submit(op);
    }

    /**
     * Deletes the log file of the given {@code segmentNo}.
     */
    @Override
    public void truncate(int segmentNo) {
        // Runs on the caller's thread instead of the executor, passing null as the run argument.
        new TruncateOperation(storeId, this, segmentNo, segmentNo).run(null);
    }

    @Override
    public void dispose() {
        compactionStats.deregisterDevice(this);
        clearThisDeviceFromHybridLogFileHandlePool();
        deleteThisDeviceDirAndItsContents();
        // The device's recorded usage is subtracted from the shared used-capacity total after its
        // files are gone.
        long thisDevicesUsageInBytes = getMetrics().getDeviceUsageInBytes();
        compactionStats.updateUsedDeviceCapacityInBytes(-thisDevicesUsageInBytes);
    }

    private void clearThisDeviceFromHybridLogFileHandlePool() {
        handlePool.clearHandles(storeId, Integer.MAX_VALUE);
    }

    private void deleteThisDeviceDirAndItsContents() {
        try {
            // Checked without following symbolic links, so a link in place of the directory fails
            // the assertion.
            assert Files.exists(storeDirPath.toPath(), LinkOption.NOFOLLOW_LINKS);
            IOUtil.delete(storeDirPath);
        } catch (Exception e) {
            String msg = String.format("Failed to cleanup directory %s.", storeDirPath.getAbsolutePath());
            LOGGER.warning(msg, e);
            throw new DeviceException(msg, e);
        }
    }

    @Override
    public long segmentFirstLogicalAddress(int segmentNo) {
        Invariants.nonNegative(segmentNo);
        // Segment n starts at n times the file size; with 1000-byte files, segment 3 covers 3000
        // to 3999.
        return maxLogFileSizeInBytes * segmentNo;
    }

    /**
     * Same value as segmentFirstLogicalAddress; isSegmentOnDevice uses it as the low end of the
     * range it checks.
     */
    public long segmentLowLogicalAddress(int segmentNo) {
        Invariants.nonNegative(segmentNo);
        return maxLogFileSizeInBytes * segmentNo;
    }

    @Override
    public long segmentLastLogicalAddress(int segmentNo) {
        Invariants.nonNegative(segmentNo);
        return (maxLogFileSizeInBytes * (segmentNo + 1)) - 1;
    }

    @Override
    public boolean containsLogicalAddress(long logicalAddress) {
        Invariants.nonNegative(logicalAddress);
        int fileNo = segmentNoOf(logicalAddress);
        // Answers from the registered segments, not from the file system, so an address whose file
        // was never opened here reports false.
        return segmentLockByFileNo.containsKey(fileNo);
    }

    @Override
    public TStoreUserId userId() {
        return uid;
    }

    @Override
    public int partitionId() {
        return partitionId;
    }

    HybridLogFileHandlePool getHandlePool() {
        return handlePool;
    }

    HybridLogFileHandleProvider getHandleProvider() {
        return handleProvider;
    }

    long getLogFileOffsetFromLogicalAddress(long logicalAddress) {
        // Offset inside the segment's file: with 1000-byte files, address 2500 is offset 500 in
        // file 2.
        return logicalAddress % maxLogFileSizeInBytes;
    }

    /**
     * Returns the number of the segment that contains the given logical address.
     * If the input parameter equals {@link Long#MAX_VALUE} the result will be {@link Integer#MAX_VALUE}.
     *
     * @param logicalAddress log address for which to get the segment number.
     * @return The segment number of the segment where the input {@code logicalAddress} is located
     */
    @Override
    public int segmentNoOf(long logicalAddress) {
        // Long.MAX_VALUE maps to Integer.MAX_VALUE and is not divided by the file size.
        if (logicalAddress == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // Integer division gives the segment: with 1000-byte files, 2500 / 1000 = 2.
        return (int) (logicalAddress / maxLogFileSizeInBytes);
    }

    HybridLogFileHandle getLogHandleFromFileNo(int fileNo) {
        try {
            File file = getHybridLogFileFromFileNo(fileNo);
            // Mode "rw" creates the file when it does not exist; failure to open surfaces as
            // FileNotFoundException and is rethrown as DeviceException.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Only the caller that registers the segment queues it, so reopening a file does not
            // run CompactorFileQueue.add again, which would add the file's garbage to the total a
            // second time.
            if (tryLockSegmentForFileNo(fileNo)) {
                queueFileNoForCompaction(fileNo);
            }
            return new HybridLogFileHandle(file, raf, storeId, fileNo);
        } catch (FileNotFoundException ioe) {
            throw new DeviceException(ioe);
        }
    }

    private void queueFileNoForCompaction(int fileNo) {
        compactorFileQueue.add(fileNo);
        // Segment 0 is queued like the others but is not reported to the stats as a new segment.
        if (fileNo > 0) {
            compactionStats.onNewSegment();
        }
    }

    private boolean tryLockSegmentForFileNo(int fileNo) {
        // The containsKey check skips allocating a SegmentLock when the segment is already
        // registered; putIfAbsent then decides which of two racing callers registered it.
        if (segmentLockByFileNo.containsKey(fileNo)) {
            return false;
        }
        return segmentLockByFileNo.putIfAbsent(fileNo, new SegmentLock()) == null;
    }

    File getHybridLogFileFromFileNo(int fileNo) {
        return getFileFromFileNo(storeDirPath, fileNo);
    }

    static File getFileFromFileNo(File dir, int fileNo) {
        String name = getFileName(fileNo);
        return new File(dir, name);
    }

    private static String getFileName(int fileNo) {
        // The .hl suffix is what cleanupLogFiles matches on; the number is zero-padded by
        // PaddingUtil.
        return "hz_" + PaddingUtil.leftPadUpToTenWithZero(fileNo) + ".hl";
    }

    /**
     * Deletes, in sequence, the log files ranging from {@code fromFileNo} to
     * {@code toFileNoInclusive}, inclusive.
     */
    public void deleteLogFiles(int fromFileNo, int toFileNoInclusive) {
        // Only registered segments are deleted; numbers without a SegmentLock are skipped. Each
        // file is deleted under pinForUpdate, and the map entry is removed in the finally block,
        // so the segment stops being tracked even when deletion throws or fails.
        for (int fileNo = fromFileNo; fileNo <= toFileNoInclusive; fileNo++) {
            // Bail out if there's no tracking state left
            if (segmentLockByFileNo.isEmpty()) {
                break;
            }
            File file = getHybridLogFileFromFileNo(fileNo);
            // lock the segment for update
            final SegmentLock segmentLock = segmentLockByFileNo.get(fileNo);
            if (segmentLock != null) {
                segmentLock.pinForUpdate();
                try {
                    // the file may already be deleted
                    if (file.exists()) {
                        // The size is read before deleting because metrics.onTruncate needs it
                        // after the file is gone.
                        long fileSize = file.length();
                        assert fileSize <= maxLogFileSizeInBytes;
                        if (!file.delete()) {
                            LOGGER.warning(String.format("Unable to delete hybrid log file %s", file.getAbsoluteFile()));
                        }

                        // Metrics change only if the file is really gone, whether this call or an
                        // earlier one removed it.
                        if (!file.exists()) {
                            metrics.onTruncate(fileSize);
                        }
                    }
                } finally {
                    segmentLockByFileNo.remove(fileNo);
                    segmentLock.unpin();
                }
                if (LOGGER.isFineEnabled()) {
                    LOGGER.fine(String.format("Deleted log file %s", file.getAbsoluteFile()));
                }
            }
        }
    }

    private static void cleanupLogFiles(File dirFile) {
        assert dirFile.isDirectory();
        // Only .hl files are removed; anything else in the directory stays.
        FilenameFilter hlFilter = (dir, name) -> name.endsWith(".hl");
        final File[] deviceFiles = dirFile.listFiles(hlFilter);
        // listFiles returns null when the path is not a directory or cannot be read.
        if (deviceFiles == null) {
            throw new DeviceException("Cannot read from device by path: " + dirFile.getAbsolutePath());
        }
        for (File hlFile : deviceFiles) {
            try {
                IOUtil.delete(hlFile);
            } catch (Exception e) {
                String msg = String.format("Failed to cleanup directory %s."
                                + " Cannot delete hybrid log file %s.", dirFile.getAbsolutePath(), hlFile.getName());
                LOGGER.warning(msg, e);
                throw new DeviceException(msg, e);
            }
        }
    }

    @Override
    public DeviceMetrics getMetrics() {
        return metrics;
    }

    @Nullable
    @Override
    public Integer pollFileNoToCompact() {
        return compactorFileQueue.poll();
    }

    @Override
    public boolean exceededGCThreshold() {
        return compactorFileQueue.exceededGCThreshold();
    }

    @Override
    public void onGarbage(long logicalAddress, int recordLengthBytes) {
        Invariants.nonNegative(logicalAddress);
        Invariants.greaterThan(recordLengthBytes, 0);
        // Rounds up to a multiple of 8: 13 becomes 13 + ((8 - 5) & 7) = 16, while 16 stays 16
        // because (8 - 0) & 7 is 0.
        recordLengthBytes = padTo8Bytes(recordLengthBytes);
        int fileNo = segmentNoOf(logicalAddress);
        // True only when the file is queued for compaction and its garbage has reached half the
        // maximum file size.
        boolean tooMuchGarbage = compactorFileQueue.increaseFilesGarbage(fileNo, recordLengthBytes);
        if (tooMuchGarbage) {
            tryIncrementalCompaction();
        }
    }

    @Override
    public void onSegmentCompacted(int segmentNo) {
        compactorFileQueue.onSegmentCompacted(segmentNo);
    }

    private static int padTo8Bytes(int size) {
        return size + (8 - (size & 7) & 7);
    }

    private void tryIncrementalCompaction() {
        // The compaction stats decide whether an incremental compaction may start now; if not, the
        // garbage stays recorded and the file stays queued.
        if (!compactionStats.canTryIncrementalCompaction()) {
            return;
        }
        // poll may hand out a different file than the one that just crossed the threshold: it
        // picks the on-device, compactable, not-in-progress file with the most garbage, breaking
        // ties by lower file number.
        Integer fileNoToCompact = compactorFileQueue.poll();
        if (fileNoToCompact == null) {
            return;
        }
        compactionStats.doIncrementalCompaction(userId(), partitionId(), fileNoToCompact);
    }

    @Override
    public long registerCompactor(Compactor compactor) {
        // Ids start at 1 and are never reused for this device.
        long id = compactorIdGenerator.incrementAndGet();
        inProgressCompactors.put(id, compactor);
        return id;
    }

    @Override
    public synchronized void deregisterCompactor(long id) {
        Compactor compactor = inProgressCompactors.remove(id);
        assert compactor != null;
        // notifyAll needs this object's monitor, hence synchronized; it wakes terminateCompactors
        // to recheck whether the map is empty.
        notifyAll();
    }

    @Override
    public void terminateCompactors() {
        // Compactors are interrupted first and then awaited; each must call deregisterCompactor
        // for the wait below to end.
        for (Compactor compactor : inProgressCompactors.values()) {
            compactor.interrupt();
        }
        boolean interrupted = false;
        synchronized (this) {
            while (!inProgressCompactors.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    // The interrupt is recorded and the wait continues, so the method returns only
                    // once the map is empty; the flag is restored afterwards.
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void pinSegment(int segmentNo) {
        // The segment must be registered: get returns null for an unknown number and the call then
        // fails.
        SegmentLock lock = segmentLockByFileNo.get(segmentNo);
        lock.pinForRead();
    }

    @Override
    public void unpinSegment(int segmentNo) {
        SegmentLock lock = segmentLockByFileNo.get(segmentNo);
        lock.unpin();
    }

    @Override
    public void init(HybridLog hlog) {
        this.hybridLog = (HybridLogImpl) hlog;
    }

    /**
     * Registers the calling thread with the epoch only if it was not already registered, and
     * undoes only that registration. A segment counts as on device only when no thread has any
     * part of its address range in memory.
     */
    public boolean isSegmentOnDevice(int segmentNo) {
        Epoch epoch = hybridLog.getEpoch();
        boolean wasRegisteredToEpoch = epoch.isCurrentThreadRegistered();
        int threadIndex;
        if (wasRegisteredToEpoch) {
            threadIndex = epoch.getCurrentThreadIndex();
        } else {
            threadIndex = epoch.register();
        }
        try {
            long lowSegmentAddress = segmentLowLogicalAddress(segmentNo);
            long highSegmentAddress = segmentLastLogicalAddress(segmentNo);
            return !(hybridLog.isRangeInMemoryOnAnyThread(lowSegmentAddress, highSegmentAddress));
        } finally {
            if (!wasRegisteredToEpoch) {
                epoch.unregister(threadIndex);
            }
        }
    }

    public int getSegmentCount() {
        // Counts registered segments, not files present in the directory.
        return segmentLockByFileNo.size();
    }

    public Set<Integer> getFileNoSet() {
        // Returns a copy, so later registrations and deletions do not change the caller's set.
        return new HashSet<>(segmentLockByFileNo.keySet());
    }
}

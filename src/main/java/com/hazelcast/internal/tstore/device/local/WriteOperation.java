package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.internal.tstore.compaction.CompactionStats;
import com.hazelcast.internal.tstore.device.DeviceException;
import com.hazelcast.internal.tstore.device.DeviceOperationExecutor;
import com.hazelcast.internal.tstore.device.DeviceOutOfCapacityException;
import com.hazelcast.internal.tstore.device.HybridLogFileHandle;
import com.hazelcast.internal.tstore.device.HybridLogFileHandlePool;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;

/**
 * Writes a page from native memory to its place in the segment file of its logical address. A
 * write that would grow the files beyond the capacity of the device config fails with
 * {@link DeviceOutOfCapacityException}.
 */
class WriteOperation implements DeviceOperationExecutor.Operation<Void> {

    private static final ILogger LOGGER = Logger.getLogger(WriteOperation.class);

    private final int storeId;
    private final LocalStorageDevice device;
    private final long logicalAddress;
    private final long physicalAddress;
    private final int writeLength;

    WriteOperation(int storeId, LocalStorageDevice device, long logicalAddress, long physicalAddress, int writeLength) {
        this.storeId = storeId;
        this.device = device;
        this.logicalAddress = logicalAddress;
        this.physicalAddress = physicalAddress;
        this.writeLength = writeLength;
    }

    /**
     * @param buffer the write thread's buffer, at least {@code writeLength} long
     */
    @Override
    public Void run(byte[] buffer) {
        int fileNo = device.segmentNoOf(logicalAddress);
        long offset = device.getLogFileOffsetFromLogicalAddress(logicalAddress);
        // The page is copied out of native memory first, because RandomAccessFile only writes from
        // a byte array.
        AMEM.copyToByteArray(physicalAddress, buffer, 0, writeLength);
        HybridLogFileHandlePool handlePool = device.getHandlePool();
        // The handle goes back to the pool in the finally below, also when the write fails.
        HybridLogFileHandle handle = handlePool.getHandle(storeId, fileNo, device.getHandleProvider());
        try {
            write(handle.getRaf(), offset, buffer);
        } catch (IOException e) {
            throw new DeviceException(String.format("Failed to write %d bytes at offset %d of %s",
                    writeLength, offset, handle.getFile().getAbsolutePath()), e);
        } finally {
            handlePool.releaseHandle(handle);
        }
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine(String.format("Wrote %d bytes of logical address %d at offset %d of segment %d of store %d",
                    writeLength, logicalAddress, offset, fileNo, storeId));
        }
        return null;
    }

    private void write(RandomAccessFile raf, long offset, byte[] buffer) throws IOException {
        // The metrics of a local device must be a LocalStorageDeviceMetrics. The same object
        // serves as the lock for the writes of the device.
        LocalStorageDeviceMetrics metrics = (LocalStorageDeviceMetrics) device.getMetrics();
        // The writes of a device are serialized, so the growth each one measures is its own, even
        // when several write threads extend the same file.
        synchronized (metrics) {
            long sizeBefore = raf.length();
            // The check happens under the same lock as the write, so two growths of this device
            // cannot both pass against the same used count. For example, with a 1000-byte file,
            // offset 800 and length 400, the growth is 200.
            checkCapacity(offset + writeLength - sizeBefore);
            try {
                raf.seek(offset);
                raf.write(buffer, 0, writeLength);
            } finally {
                // A failed write may still have grown the file.
                metrics.onWrite(raf.length() - sizeBefore);
            }
        }
    }

    private void checkCapacity(long growthInBytes) {
        // A write that stays inside the file needs no more capacity, so it passes even when the
        // device is full.
        if (growthInBytes <= 0) {
            return;
        }
        CompactionStats compactionStats = device.getCompactionStats();
        long usedBytes = compactionStats.getUsedDeviceCapacityInBytes();
        long capacityBytes = compactionStats.getDeviceCapacityInBytes();
        // Exactly reaching the capacity is allowed; only going beyond it fails.
        if (usedBytes + growthInBytes > capacityBytes) {
            throw new DeviceOutOfCapacityException(String.format(
                    "No remaining capacity on device '%s' for %d more bytes: %d of %d bytes used",
                    device.deviceName(), growthInBytes, usedBytes, capacityBytes));
        }
    }

    @Override
    public boolean isWrite() {
        return true;
    }
}

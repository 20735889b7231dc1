package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.internal.tstore.device.DeviceException;
import com.hazelcast.internal.tstore.device.DeviceOperationExecutor;
import com.hazelcast.internal.tstore.device.HybridLogFileHandle;
import com.hazelcast.internal.tstore.device.HybridLogFileHandlePool;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads a range of bytes from the segment file of its logical address. Bytes past the end of the
 * file were never written and read as zeros, like the holes pages flushed out of order leave.
 */
class ReadOperation implements DeviceOperationExecutor.Operation<byte[]> {

    private final int storeId;
    private final LocalStorageDevice device;
    private final long logicalAddress;
    private final int readLength;

    ReadOperation(int storeId, LocalStorageDevice device, long logicalAddress, int readLength) {
        this.storeId = storeId;
        this.device = device;
        this.logicalAddress = logicalAddress;
        this.readLength = readLength;
    }

    /**
     * The result leaves the read thread, so it is a new array rather than the thread's buffer.
     */
    @Override
    public byte[] run(byte[] buffer) {
        // The thread's buffer is not used, so the read length is not limited by its size.
        return read(storeId, device, new byte[readLength], logicalAddress, readLength);
    }

    @Override
    public boolean isWrite() {
        return false;
    }

    /**
     * Reads on the calling thread.
     *
     * @return {@code data}, its first {@code readLength} bytes filled
     */
    static byte[] run0(LocalStorageDevice device, byte[] data, long logicalAddress, int readLength) {
        return read(device.getStoreId(), device, data, logicalAddress, readLength);
    }

    private static byte[] read(int storeId, LocalStorageDevice device, byte[] data, long logicalAddress,
                               int readLength) {
        return readFromSegment(storeId, device, logicalAddress, (raf, offset) -> {
            // If the file ends early, the rest of the range is still returned.
            int bytesRead = readUpTo(raf, offset, data, readLength);
            // For example, if 1000 of 4096 bytes exist, bytes 1000 to 4095 are zeroed. They would
            // otherwise keep what an earlier use of the array left in them.
            Arrays.fill(data, bytesRead, readLength, (byte) 0);
            return data;
        });
    }

    /**
     * Runs {@code segmentRead} on a handle of the segment file of {@code logicalAddress}. The
     * segment stays pinned for read while the handle is out, so a truncation waits until the
     * handle is back in the pool before it deletes the file and clears its handles.
     */
    static <T> T readFromSegment(int storeId, LocalStorageDevice device, long logicalAddress,
                                 SegmentRead<T> segmentRead) {
        int segmentNo = device.segmentNoOf(logicalAddress);
        long offset = device.getLogFileOffsetFromLogicalAddress(logicalAddress);
        // The pin is taken before the handle. A handle of a segment that is being truncated is
        // then never fetched, and never reopens the file.
        device.pinSegment(segmentNo);
        try {
            HybridLogFileHandlePool handlePool = device.getHandlePool();
            HybridLogFileHandle handle = handlePool.getHandle(storeId, segmentNo, device.getHandleProvider());
            try {
                return segmentRead.read(handle.getRaf(), offset);
            } catch (IOException e) {
                throw new DeviceException(String.format("Failed to read logical address %d at offset %d of %s",
                        logicalAddress, offset, handle.getFile().getAbsolutePath()), e);
            } finally {
                // The handle goes back before the segment is unpinned, in the inner finally.
                // TruncateOperation relies on this order when it clears the handles after the
                // delete.
                handlePool.releaseHandle(handle);
            }
        } finally {
            device.unpinSegment(segmentNo);
        }
    }

    /**
     * Reads {@code length} bytes at {@code offset} into the start of {@code data}, fewer if the
     * file ends before.
     *
     * @return the number of bytes read
     */
    static int readUpTo(RandomAccessFile raf, long offset, byte[] data, int length) throws IOException {
        raf.seek(offset);
        int bytesRead = 0;
        // RandomAccessFile.read may return fewer bytes than asked for, so it is called until the
        // length is reached or it returns -1 at the end of the file. A length of 0 reads nothing
        // and returns 0.
        while (bytesRead < length) {
            int n = raf.read(data, bytesRead, length - bytesRead);
            if (n < 0) {
                break;
            }
            bytesRead += n;
        }
        return bytesRead;
    }

    /**
     * A read from an open segment file.
     */
    @FunctionalInterface
    interface SegmentRead<T> {

        /**
         * @param offset the file offset of the logical address read
         */
        T read(RandomAccessFile raf, long offset) throws IOException;
    }
}

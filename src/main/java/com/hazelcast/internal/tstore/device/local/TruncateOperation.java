package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.internal.tstore.device.DeviceOperationExecutor;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

/**
 * Deletes a range of segment files of a device and closes their pooled handles. It runs on the
 * write threads.
 */
class TruncateOperation implements DeviceOperationExecutor.Operation<Void> {

    private static final ILogger LOGGER = Logger.getLogger(TruncateOperation.class);

    private final int storeId;
    private final LocalStorageDevice device;
    private final int fromSegmentNo;
    private final int toSegmentNoInclusive;

    TruncateOperation(int storeId, LocalStorageDevice device, int fromSegmentNo, int toSegmentNoInclusive) {
        this.storeId = storeId;
        this.device = device;
        this.fromSegmentNo = fromSegmentNo;
        this.toSegmentNoInclusive = toSegmentNoInclusive;
    }

    /**
     * The files go first: deleting a file waits for the readers that hold its segment pinned, and
     * they give back their handles before they unpin, so none is out when the handles are cleared.
     *
     * @param buffer not used, {@code null} when the caller runs it
     */
    @Override
    public Void run(byte[] buffer) {
        device.deleteLogFiles(fromSegmentNo, toSegmentNoInclusive);
        // The segment range is inclusive. Clearing the handles closes the pooled handles of the
        // deleted files.
        device.getHandlePool().clearHandles(storeId, fromSegmentNo, toSegmentNoInclusive);
        // The check avoids formatting the message when fine logging is off.
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine(String.format("Truncated segments %d - %d of store %d", fromSegmentNo, toSegmentNoInclusive,
                    storeId));
        }
        return null;
    }

    @Override
    public boolean isWrite() {
        // Marks the operation as a write, so it runs on the write threads.
        return true;
    }
}

package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.internal.tstore.device.DeviceOperationExecutor;
import com.hazelcast.internal.tstore.device.RecordAccessor;

/**
 * Reads a whole record whose length its header tells, into a new array exactly as long as the
 * record. The record may be longer than the buffer given.
 */
class ReadRecordOperation implements DeviceOperationExecutor.Operation<byte[]> {

    private final int storeId;
    private final LocalStorageDevice device;
    private final long logicalAddress;
    private final RecordAccessor recordAccessor;

    ReadRecordOperation(int storeId, LocalStorageDevice device, long logicalAddress, RecordAccessor recordAccessor) {
        this.storeId = storeId;
        this.device = device;
        this.logicalAddress = logicalAddress;
        this.recordAccessor = recordAccessor;
    }

    @Override
    public byte[] run(byte[] buffer) {
        // The thread's buffer only holds the first read. The record is returned in a new array, so
        // the buffer stays with the thread.
        return ReadChunkOperation.read(storeId, device, buffer, logicalAddress, recordAccessor);
    }

    @Override
    public boolean isWrite() {
        return false;
    }

    /**
     * Reads on the calling thread.
     */
    static byte[] run0(LocalStorageDevice device, byte[] buf, long logicalAddress, RecordAccessor recordAccessor) {
        // The buffer must hold at least the record header.
        return ReadChunkOperation.run0(device, buf, logicalAddress, recordAccessor);
    }
}

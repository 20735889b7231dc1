package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.internal.tstore.device.ChunkAccessor;

import java.io.EOFException;

/**
 * Reads a whole chunk whose length its header tells. Runs on the calling thread; records are read
 * the same way by {@link ReadRecordOperation}.
 */
final class ReadChunkOperation {

    private ReadChunkOperation() {
    }

    /**
     * @param buf the first read fills it as far as the file allows; it must hold at least the header
     * @return a new array exactly as long as the chunk
     */
    static byte[] run0(LocalStorageDevice device, byte[] buf, long logicalAddress, ChunkAccessor chunkAccessor) {
        return read(device.getStoreId(), device, buf, logicalAddress, chunkAccessor);
    }

    static byte[] read(int storeId, LocalStorageDevice device, byte[] buf, long logicalAddress,
                       ChunkAccessor chunkAccessor) {
        return ReadOperation.readFromSegment(storeId, device, logicalAddress, (raf, offset) -> {
            int bytesRead = ReadOperation.readUpTo(raf, offset, buf, buf.length);
            // Also fails when the buffer itself is shorter than the header. The EOFException is an
            // IOException, so readFromSegment wraps it into a DeviceException.
            if (bytesRead < chunkAccessor.headerSize()) {
                throw new EOFException("The segment file ends within the header at logical address " + logicalAddress);
            }
            int length = chunkAccessor.length(buf);
            byte[] chunk = new byte[length];
            // For example, with a 4096-byte buffer a 100-byte chunk copies 100 bytes. A 10000-byte
            // chunk copies 4096 bytes and reads the other 5904 from the file.
            int copied = Math.min(bytesRead, length);
            System.arraycopy(buf, 0, chunk, 0, copied);
            if (copied < length) {
                // The chunk is longer than the buffer; the file position is right after the bytes
                // read so far.
                raf.readFully(chunk, copied, length - copied);
            }
            return chunk;
        });
    }
}

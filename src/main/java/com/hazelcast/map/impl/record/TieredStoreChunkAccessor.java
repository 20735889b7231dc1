package com.hazelcast.map.impl.record;

import com.hazelcast.internal.tstore.device.ChunkAccessor;

/**
 * Tells the length of a record value stored on the device: the value is kept in its serialized
 * form, an int data size followed by the data bytes.
 */
public class TieredStoreChunkAccessor implements ChunkAccessor {

    @Override
    public int headerSize() {
        // The part passed to length must hold at least these four bytes.
        return Integer.BYTES;
    }

    @Override
    public int length(byte[] chunkPart) {
        // For example, a data size of 100 gives a stored length of 104 bytes.
        return Integer.BYTES + UnguardedTieredStoreRecordAccessor.readInt(chunkPart, 0);
    }
}

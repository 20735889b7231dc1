package com.hazelcast.internal.tstore.device;

/**
 * Tells the length of a chunk stored on a device from its first bytes.
 */
public interface ChunkAccessor {

    /**
     * The number of bytes {@link #length(byte[])} needs.
     */
    int headerSize();

    /**
     * @param chunkPart the first bytes of the chunk, at least {@link #headerSize()} of them
     * @return the length of the whole chunk in bytes
     */
    int length(byte[] chunkPart);
}

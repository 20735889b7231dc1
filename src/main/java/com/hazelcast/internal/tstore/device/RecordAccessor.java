package com.hazelcast.internal.tstore.device;

/**
 * Tells the length of a record stored on a device from its header.
 */
public interface RecordAccessor extends ChunkAccessor {
}

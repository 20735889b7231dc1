package com.hazelcast.internal.tstore.device;

/**
 * Caches the open handles of segment files across devices.
 */
public interface HybridLogFileHandlePool {

    /**
     * Every handle taken here is given back through releaseHandle, also when the access fails.
     */
    HybridLogFileHandle getHandle(int deviceId, int fileNo, HybridLogFileHandleProvider handleProvider);

    void releaseHandle(HybridLogFileHandle handle);

    /**
     * Both bounds are segment numbers and the range is inclusive.
     */
    void clearHandles(int deviceId, int fromFileNo, int toFileNoInclusive);

    void clearHandles(int deviceId, int upToFileno);

    void close();
}

package com.hazelcast.internal.tstore.device;

import com.hazelcast.internal.tstore.Invariants;
import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * We don't want to keep open more handles than some number. On the other hand, we don't want to
 * open and close a lot of files, so we want to have at least some minimum. This pool implements
 * this feature.
 *
 */
public class HybridLogFileHandlePoolImpl implements HybridLogFileHandlePool {
    /**
     * Used as the open-handle limit unless the property overrides it.
     */
    private static final int DEFAULT_MAX_DESIRED_OPEN_LOG_HANDLES = 128;

    private static final HazelcastProperty MAX_LOG_FILE_OPEN_HANDLES_COUNT = new HazelcastProperty(
            "hazelcast.tiered.store.log.file.max.open.handles.count", DEFAULT_MAX_DESIRED_OPEN_LOG_HANDLES);

    /**
     * Sorted by pool key, so the files of one device form a contiguous range for subMap and
     * tailMap in clearHandles.
     */
    private final TreeMap<Long, HybridLogFileHandleList> poolMap = new TreeMap<>();
    /**
     * Access-ordered LinkedHashMap, so iteration starts at the least recently used file; get moves
     * a key to the end.
     */
    private final Map<Long, Long> lruMap;
    /**
     * Counts every open handle, whether handed out or cached. It can exceed the limit briefly,
     * until releases close handles again.
     */
    private int openHandlesCount;
    private final ReentrantLock poolLock = new ReentrantLock();
    private final int maxLogFileOpenHandlesCount;
    private boolean closed;

    public HybridLogFileHandlePoolImpl(HazelcastProperties properties) {
        this.maxLogFileOpenHandlesCount = properties.getInteger(MAX_LOG_FILE_OPEN_HANDLES_COUNT);
        lruMap = new LinkedHashMap<>(maxLogFileOpenHandlesCount, 0.75f, true);
    }

    @Override
    public HybridLogFileHandle getHandle(int deviceId, int fileNo, HybridLogFileHandleProvider handleProvider) {
        assert fileNo >= 0;
        HybridLogFileHandle handle = null;
        poolLock.lock();
        // checkClosed releases the lock itself before throwing, because it runs before the try
        // block.
        checkClosed();
        try {
            long poolKey = toPoolKey(deviceId, fileNo);
            HybridLogFileHandleList handleList = poolMap.get(poolKey);
            if (handleList != null) {
                assert handleList.validateSize();
                handle = handleList.poll();
                if (handle != null) {
                    updateLruMap(poolKey);
                    return handle;
                }
                // No cached handle exists, so a new one is opened outside the lock and counted
                // here in advance.
                handleList.increaseTotal();
                updateLruMap(poolKey);
            } else {
                handleList = new HybridLogFileHandleList();
                poolMap.put(poolKey, handleList);
                addToLruMap(poolKey);
            }
            openHandlesCount++;
            assert handleList.getAvailable() == 0;
        } finally {
            poolLock.unlock();
        }
        assert handle == null;
        // The handle is created after the lock is released so that file opening does not block
        // other threads.
        return handleProvider.createHybridLogFileHandle(fileNo);
    }

    @Override
    public void releaseHandle(HybridLogFileHandle handle) {
        poolLock.lock();
        int deviceId = handle.getDeviceId();
        int fileNo = handle.getFileNo();
        long poolKey = toPoolKey(deviceId, fileNo);

        HybridLogFileHandle coldHandle = null;
        try {
            if (closeHandleIfPoolIsClosed(handle)) {
                return;
            }
            HybridLogFileHandleList handleList = poolMap.get(poolKey);
            assert handleList != null && handleList.validateSize();
            // if we exceeded the maximum desired handles count, let's reuse a released handle from
            // another file
            if (openHandlesCount > maxLogFileOpenHandlesCount) {
                HybridLogFileHandleList coldHandleList = null;
                long coldPoolKey = -1;
                // we iterate in access order, so the least recently used files are visited first
                Iterator<Long> it = lruMap.keySet().iterator();
                while (it.hasNext()) {
                    coldPoolKey = it.next();
                    if (coldPoolKey == poolKey) {
                        // we should try to leave a cached handle for the same file if possible. So let's keep
                        // searching further into the lruMap
                        continue;
                    }
                    coldHandleList = poolMap.get(coldPoolKey);
                    assert coldHandleList != null && coldHandleList.validateSize();
                    if (coldHandleList.getAvailable() != 0) {
                        coldHandle = coldHandleList.remove();
                        break;
                    }
                }
                if (coldHandle == null) {
                    // none of the other files has an available handle. So let's close this one
                    handleList.decreaseTotal();
                    coldPoolKey = poolKey;
                    coldHandleList = handleList;
                    coldHandle = handle;
                } else {
                    // we have replaced a cold handle of a cold file with a warm one
                    handleList.put(handle);
                }
                assert toFileNoFromPoolKey(coldPoolKey) >= 0;
                assert coldHandleList != null;
                assert coldHandle != null;
                // When the last handle of a file is closed, its entry is dropped so later lookups
                // start with a fresh list whose total is 1.
                if (coldHandleList.getTotal() == 0) {
                    // we have removed the last handle of this file
                    poolMap.remove(coldPoolKey);
                    removeFromLruMap(coldPoolKey);
                }
                openHandlesCount--;
                // This can never reach zero here, since the count was above the limit, which is at
                // least one.
                assert openHandlesCount > 0;
            } else {
                // the number of open files is below the desired threshold. So let's put this handle back to
                // the pool. This is actually more a case of transition phase as when the pool is started,
                // there are no cached handles at all
                handleList.put(handle);
                assert handleList.validateSize();
            }
        } finally {
            poolLock.unlock();
        }
        // closing out of the lock
        if (coldHandle != null) {
            coldHandle.close();
        }
    }

    @Override
    public void clearHandles(int deviceId, int fromFileNo, int toFileNoInclusive) {
        Invariants.nonNegative(fromFileNo);
        Invariants.lessThanOrEqual(fromFileNo, toFileNoInclusive);

        Collection<HybridLogFileHandle> toRemove = new LinkedList<>();
        long poolKeyFrom = toPoolKey(deviceId, fromFileNo);
        long poolKeyUpTo = toPoolKey(deviceId, toFileNoInclusive);
        poolLock.lock();
        checkClosed();
        try {
            SortedMap<Long, HybridLogFileHandleList> range;
            // Up to the last file, the range ends at the first key of the next device, so the
            // files of other devices stay out of it.
            if (toFileNoInclusive == Integer.MAX_VALUE) {
                range = poolMap.subMap(poolKeyFrom, toPoolKey(deviceId + 1, 0));
            } else {
                range = poolMap.subMap(poolKeyFrom, poolKeyUpTo + 1);
            }
            range.forEach((poolKey, handleList) -> {
                        int fileNo = toFileNoFromPoolKey(poolKey);
                        Invariants.inRange(fromFileNo, fileNo, toFileNoInclusive);
                        // No handle in the range may be checked out while its file is cleared.
                        assert handleList.getTotal() == handleList.getAvailable();
                        int total = handleList.getTotal();
                        if (total == 0) {
                            // a case when file has been already closed(e.g. it has been rotated and we do not want to
                            // keep open handles of released files)
                            assert !lruMap.containsKey(poolKeyFrom);
                            assert handleList.getAvailable() == 0;
                        } else {
                            toRemove.addAll(handleList.removeAll());
                            removeFromLruMap(poolKey);
                            openHandlesCount -= total;
                            Invariants.nonNegative(openHandlesCount);
                        }
                    }
            );
            // Clearing the view removes the entries from poolMap itself.
            range.clear();
        } finally {
            poolLock.unlock();
            // Handles are closed after the lock is released, so slow file closes do not hold up
            // the pool.
            for (HybridLogFileHandle handle : toRemove) {
                handle.close();
            }
        }
    }

    @Override
    public void clearHandles(int deviceId, int upToFileno) {
        clearHandles(deviceId, 0, upToFileno);
    }

    /**
     * Only cached handles are closed here. Handles still checked out are closed when they are
     * released to the closed pool.
     */
    @Override
    public void close() {
        poolLock.lock();
        // Repeated close calls return without doing anything.
        if (closed) {
            poolLock.unlock();
            return;
        }
        try {
            for (HybridLogFileHandleList handleList : poolMap.values()) {
                while (handleList.getAvailable() > 0) {
                    HybridLogFileHandle handle = handleList.remove();
                    handle.close();
                }
            }
            closed = true;
        } finally {
            poolLock.unlock();
        }
    }

    int getMaxDesiredOpenLogHandles() {
        return maxLogFileOpenHandlesCount;
    }

    private boolean closeHandleIfPoolIsClosed(HybridLogFileHandle handle) {
        assert poolLock.isHeldByCurrentThread();
        if (closed) {
            // pool is closed, so we just discard any given handle by closing it
            handle.close();
            return true;
        } else {
            return false;
        }
    }

    int getOpenHandlesCount() {
        poolLock.lock();
        try {
            return openHandlesCount;
        } finally {
            poolLock.unlock();
        }
    }

    int getCachedFreeHandlesCount() {
        int count = 0;
        poolLock.lock();
        try {
            for (HybridLogFileHandleList handleList : poolMap.values()) {
                count += handleList.getAvailable();
            }
        } finally {
            poolLock.unlock();
        }
        return count;
    }

    /**
     * The lookup exists for its side effect: in access order, get moves the key to the most
     * recently used end.
     */
    private void updateLruMap(long poolKey) {
        Long value = lruMap.get(poolKey);
        assert value != null;
    }

    private void addToLruMap(long poolKey) {
        assert !lruMap.containsKey(poolKey);
        lruMap.put(poolKey, poolKey);
    }

    private void removeFromLruMap(long poolKey) {
        Long value = lruMap.remove(poolKey);
        assert value != null;
    }

    private class HybridLogFileHandleList {
        /**
         * A list is only created for a handle just opened, so it starts with a total of 1.
         */
        private int total = 1;
        private final LinkedList<HybridLogFileHandle> handleList = new LinkedList<>();

        boolean validateSize() {
            assert poolLock.isHeldByCurrentThread();
            assert total > 0 && total >= handleList.size()
                    && openHandlesCount >= total
                    : "total=" + total + ", handleList.size()=" + handleList.size() + ", openHandlesCount=" + openHandlesCount;
            return true;
        }

        // excluding open one
        int getAvailable() {
            assert poolLock.isHeldByCurrentThread();
            return handleList.size();
        }

        // all open including available
        int getTotal() {
            assert poolLock.isHeldByCurrentThread();
            return total;
        }

        HybridLogFileHandle poll() {
            assert poolLock.isHeldByCurrentThread();
            return handleList.size() > 0 ? handleList.poll() : null;
        }

        HybridLogFileHandle remove() {
            assert poolLock.isHeldByCurrentThread();
            assert total > 0 && handleList.size() > 0;
            HybridLogFileHandle handle = handleList.poll();
            total--;
            return handle;
        }

        Collection<HybridLogFileHandle> removeAll() {
            assert poolLock.isHeldByCurrentThread();
            assert total > 0 && total == handleList.size();
            total = 0;
            // Returns the internal list itself; the list is not reused afterwards, because
            // clearHandles removes the entry from poolMap.
            return handleList;
        }

        void increaseTotal() {
            assert poolLock.isHeldByCurrentThread();
            total++;
        }

        void decreaseTotal() {
            assert poolLock.isHeldByCurrentThread();
            assert total > 0;
            total--;
        }

        void put(HybridLogFileHandle handle) {
            assert poolLock.isHeldByCurrentThread();
            handleList.add(handle);
        }
    }

    private void checkClosed() {
        assert poolLock.isHeldByCurrentThread();
        if (closed) {
            poolLock.unlock();
            throw new DeviceException("HybridLog handles pool is closed");
        }
    }

    /**
     * The device id goes in the high 32 bits and the file number in the low 32 bits, so keys sort
     * by device and then by file. For example, device 1 with file 5 gives 0x1_00000005.
     */
    private static long toPoolKey(int deviceId, int fileNo) {
        return ((long) deviceId << 32) | (fileNo & 0xFFFFFFFFL);
    }

    /**
     * Truncating to int keeps only the low 32 bits, which is the file number.
     */
    private static int toFileNoFromPoolKey(long poolKey) {
        return (int) poolKey;
    }


}

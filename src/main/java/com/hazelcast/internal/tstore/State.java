package com.hazelcast.internal.tstore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The threads that work on the index of a map partition, each known by the slot it holds on the
 * partition's epoch.
 * <p>
 * A registered thread announces the version of the state it saw last: the current one when it
 * registers, and again every time it refreshes, which it does only between two operations on the
 * index. Once every registered thread has seen a version, none of them still works with anything
 * the index replaced before that version was made; the index frees its old bucket tables so.
 * <p>
 * The state also holds the key locks of the threads. A thread keeps the locks it takes until it
 * unregisters.
 */
public class State {

    /**
     * Versions start at 1, so 0 never collides with a version a registered thread has seen.
     */
    private static final long NOT_REGISTERED = 0L;

    private final AtomicLong version = new AtomicLong(1L);
    private final AtomicLongArray seenVersions;
    /**
     * Registrations of each slot; only the thread holding the slot touches its count.
     */
    private final int[] holds;
    private final ConcurrentMap<Long, Integer> keyLocks = new ConcurrentHashMap<>();

    public State(int maxThreads) {
        this.seenVersions = new AtomicLongArray(maxThreads);
        this.holds = new int[maxThreads];
    }

    /**
     * Registers the thread holding the given epoch slot. A thread already registered takes one
     * more hold, dropped by {@link #unregister(int)}.
     */
    public void register(int threadIndex) {
        // Only the first hold publishes the version; nested registrations leave what the thread
        // has seen unchanged.
        if (holds[threadIndex]++ == 0) {
            seenVersions.set(threadIndex, version.get());
        }
    }

    /**
     * Drops one hold of the thread; the last one releases the key locks the thread holds.
     */
    public void unregister(int threadIndex) {
        if (--holds[threadIndex] > 0) {
            return;
        }
        // The int operand unboxes the owner, so owners compare by value, not by Integer identity.
        keyLocks.values().removeIf(owner -> owner == threadIndex);
        seenVersions.set(threadIndex, NOT_REGISTERED);
    }

    /**
     * Lets the thread see the current version. Called between two operations on the index only.
     */
    public void refresh(int threadIndex) {
        // An unregistered thread stays at 0, so a refresh does not make it count in isSeenByAll
        // again.
        if (holds[threadIndex] > 0) {
            seenVersions.set(threadIndex, version.get());
        }
    }

    /**
     * Locks the key hash for the thread. While another thread holds it, the thread waits, and
     * refreshes meanwhile, since it is between two operations on the index.
     *
     * @return 0 if the thread took the lock now, -1 if it held it already
     */
    public long tryLock(int threadIndex, long keyHash) {
        for (;;) {
            // putIfAbsent returns the current owner, or null if this thread just took the lock.
            Integer owner = keyLocks.putIfAbsent(keyHash, threadIndex);
            if (owner == null) {
                return 0L;
            }
            if (owner == threadIndex) {
                return -1L;
            }
            // Refreshing while waiting keeps this thread from holding back versions, and with them
            // the freeing of old bucket tables.
            refresh(threadIndex);
            Thread.yield();
        }
    }

    /**
     * @return a new version, which the registered threads see from their next refresh on
     */
    public long newVersion() {
        return version.incrementAndGet();
    }

    /**
     * @return whether every registered thread has seen the given version or a later one
     */
    public boolean isSeenByAll(long v) {
        for (int i = 0; i < seenVersions.length(); i++) {
            long seen = seenVersions.get(i);
            // Example: seen versions 3, 0 and 5 fail a check for 4, since the slot at 3 is behind.
            // A check for 3 passes, because 0 marks a free slot.
            if (seen != NOT_REGISTERED && seen < v) {
                return false;
            }
        }
        return true;
    }
}

package com.hazelcast.internal.tstore;

import com.hazelcast.internal.memory.MemoryAllocator;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongConsumer;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;

/**
 * Epoch protection: a thread registered on the epoch announces the epoch it works in, and an
 * action queued by a bump runs only once every registered thread has moved past the epoch the
 * bump left behind. The hybrid log uses it to recycle pages and move its safe addresses only
 * when no thread can still see the old ones.
 *
 * <p>
 * The thread table lives in native memory from the given allocator: one slot of a cache line
 * per thread, holding the thread's local epoch. A local epoch of 0 marks a free slot; the
 * current epoch starts at 1 and only grows, so a registered thread never holds 0.
 */
public class Epoch {

    /**
     * A slot per cache line, so threads refreshing their epochs do not write to a shared line.
     */
    private static final int SLOT_SIZE = 64;
    /**
     * Also what safeEpoch and debugInfo skip when they scan the slots.
     */
    private static final long FREE = 0L;
    /**
     * The local epoch of a suspended thread: its slot stays taken and holds back no epoch.
     */
    private static final long SUSPENDED = Long.MAX_VALUE;

    private final int maxThreads;
    private final MemoryAllocator allocator;
    private final long tableAddress;
    private final long tableSize;
    private final Object bumpLock = new Object();
    private final Queue<PendingAction> pendingActions = new ConcurrentLinkedQueue<>();
    private final ThreadLocal<ThreadState> threadState = ThreadLocal.withInitial(ThreadState::new);
    /**
     * Written only under bumpLock. It is volatile so register, refresh and safeEpoch can read it
     * without the lock.
     */
    private volatile long currentEpoch = 1L;
    private volatile boolean closed;

    public Epoch(int maxThreads, MemoryAllocator allocator) {
        this.maxThreads = maxThreads;
        this.allocator = allocator;
        // Cast to long before multiplying. With 128 threads the table takes 8192 bytes.
        this.tableSize = (long) maxThreads * SLOT_SIZE;
        this.tableAddress = allocator.allocate(tableSize);
        // Every slot starts FREE, and register finds a slot only by swapping FREE for an epoch.
        AMEM.setMemory(tableAddress, tableSize, (byte) 0);
    }

    /**
     * Gives the current thread a slot with the current epoch as its local epoch. A thread
     * already registered gets its slot back and one more hold on it; each hold is dropped by
     * {@link #unregister(int)}. With every slot taken the thread yields until one is freed.
     *
     * @return the index of the current thread's slot
     */
    public int register() {
        ThreadState state = threadState.get();
        // A nested register only counts the hold and returns the slot the thread already has.
        if (state.holds++ > 0) {
            return state.index;
        }
        // Starting from the thread id spreads the threads over the table.
        int start = (int) (Thread.currentThread().getId() % maxThreads);
        for (;;) {
            for (int i = 0; i < maxThreads; i++) {
                int index = (start + i) % maxThreads;
                // The epoch written by the swap may already be stale; publishCurrentEpoch stores
                // the latest one.
                if (AMEM.compareAndSwapLong(slotAddress(index), FREE, currentEpoch)) {
                    state.index = index;
                    publishCurrentEpoch(index);
                    return index;
                }
            }
            // Never gives up: while every slot stays taken, the thread yields forever.
            Thread.yield();
        }
    }

    /**
     * Drops one hold of the current thread; the last one frees the slot. The actions that only
     * this thread held back run before the slot is freed, while the thread is still registered,
     * and the ones ready after it is freed run right after.
     */
    public void unregister(int threadIndex) {
        ThreadState state = threadState.get();
        if (state.holds > 1) {
            state.holds--;
            return;
        }
        refresh(threadIndex);
        // The thread forgets its slot before freeing it, so once another thread can take the slot,
        // this one no longer claims it.
        state.holds = 0;
        state.index = -1;
        AMEM.putLongVolatile(slotAddress(threadIndex), FREE);
        // The freed slot no longer counts in safeEpoch. The actions it still held back run here,
        // with the freed index as threadIndex.
        drain(threadIndex);
    }

    public boolean isCurrentThreadRegistered() {
        return threadState.get().holds > 0;
    }

    /**
     * @throws IllegalStateException if the current thread is not registered
     */
    public int getCurrentThreadIndex() {
        ThreadState state = threadState.get();
        if (state.holds == 0) {
            throw new IllegalStateException("Thread " + Thread.currentThread().getName() + " is not registered on the epoch");
        }
        return state.index;
    }

    /**
     * The local epoch of the thread in the given slot, 0 if the slot is free.
     */
    public long getThreadEpoch(int threadIndex) {
        return AMEM.getLongVolatile(slotAddress(threadIndex));
    }

    public int maxThreads() {
        return maxThreads;
    }

    /**
     * Moves the thread's local epoch to the current epoch, then runs the actions that became
     * safe.
     */
    public void refresh(int threadIndex) {
        publishCurrentEpoch(threadIndex);
        drain(threadIndex);
    }

    /**
     * Lets the thread wait outside the epoch: its slot stays taken for it but holds back no
     * action until {@link #refresh(int)} moves it to the current epoch again. The thread must hold
     * nothing that an epoch action could release meanwhile.
     */
    public void suspend(int threadIndex) {
        // Long.MAX_VALUE is never below the oldest epoch, so safeEpoch passes over the slot as if
        // it were free. register still sees the slot as taken.
        AMEM.putLongVolatile(slotAddress(threadIndex), SUSPENDED);
    }

    /**
     * Bumps are serialized. The consumer gets the epoch E being left, before the current epoch
     * becomes E + 1, so whatever it marks with E is in place before any thread can enter E + 1.
     * The bumping thread moves to E + 1 itself. The action runs once every registered thread
     * is past E, with {@code actionEpoch} E; it may already run within this call.
     */
    public void bump(int threadIndex, Action action, LongConsumer futureEpoch) {
        synchronized (bumpLock) {
            // Example: with the current epoch at 5, the consumer gets 5 and the current epoch
            // becomes 6. The action, queued for 5, runs once every registered slot holds 6 or
            // more.
            long epoch = currentEpoch;
            futureEpoch.accept(epoch);
            currentEpoch = epoch + 1;
            // The bumping thread's own slot moves past E here, so it does not hold back its own
            // action.
            AMEM.putLongVolatile(slotAddress(threadIndex), epoch + 1);
            // Queued after the consumer, which may still add to the action.
            pendingActions.offer(new PendingAction(action, epoch));
        }
        // Drained outside the lock, so other threads can bump while the actions run.
        drain(threadIndex);
    }

    /**
     * True while the current thread runs an epoch action.
     */
    public boolean inEpochAction() {
        return threadState.get().actionDepth > 0;
    }

    public long nativeMemoryConsumptionBytes() {
        return closed ? 0L : tableSize;
    }

    /**
     * Frees the thread table; the epoch must not be used afterwards.
     */
    public void close() {
        if (!closed) {
            closed = true;
            allocator.free(tableAddress, tableSize);
        }
    }

    public String debugInfo() {
        // The slots and the queue are read without locking, so the figures can come from different
        // moments.
        StringBuilder sb = new StringBuilder("Epoch{current=").append(currentEpoch)
                .append(", safe=").append(safeEpoch())
                .append(", pendingActions=").append(pendingActions.size())
                .append(", threads=[");
        String separator = "";
        for (int i = 0; i < maxThreads; i++) {
            long epoch = getThreadEpoch(i);
            if (epoch != FREE) {
                sb.append(separator).append(i).append(':').append(epoch);
                separator = ", ";
            }
        }
        return sb.append("]}").toString();
    }

    /**
     * The store is checked against the current epoch once more: a drain that read the slot
     * before the store must have read the current epoch earlier too, so if the current epoch
     * has not moved since, no action that drain found safe can concern the stored epoch.
     */
    private void publishCurrentEpoch(int threadIndex) {
        long address = slotAddress(threadIndex);
        long epoch;
        do {
            epoch = currentEpoch;
            AMEM.putLongVolatile(address, epoch);
        } while (epoch != currentEpoch);
    }

    /**
     * Each ready action is claimed by removing it from the queue, so it runs exactly once. No
     * lock is held while actions run, so they may bump or refresh again.
     */
    private void drain(int threadIndex) {
        if (pendingActions.isEmpty()) {
            return;
        }
        // Computed once. Actions that become safe while this loop runs wait for the next drain.
        long safeEpoch = safeEpoch();
        for (PendingAction pending : pendingActions) {
            // Only the thread whose remove succeeds runs the action. An action that throws leaves
            // the later ready ones queued for the next drain.
            if (pending.epoch <= safeEpoch && pendingActions.remove(pending)) {
                ThreadState state = threadState.get();
                state.actionDepth++;
                try {
                    pending.action.run(threadIndex, pending.epoch);
                } finally {
                    state.actionDepth--;
                }
            }
        }
    }

    /**
     * The newest epoch no registered thread is in: one below the oldest local epoch, or below
     * the current epoch if no thread is registered. The current epoch is read before the slots.
     */
    private long safeEpoch() {
        // Example: with the current epoch at 7 and slots at 7, 5, suspended and free, the oldest
        // is 5 and the safe epoch is 4. With no slot taken, the safe epoch is 6.
        long oldest = currentEpoch;
        for (int i = 0; i < maxThreads; i++) {
            long epoch = getThreadEpoch(i);
            if (epoch != FREE && epoch < oldest) {
                oldest = epoch;
            }
        }
        return oldest - 1;
    }

    private long slotAddress(int threadIndex) {
        return tableAddress + (long) threadIndex * SLOT_SIZE;
    }

    /**
     * Work deferred until every registered thread has left the epoch it was queued for.
     */
    public interface Action {
        void run(int threadIndex, long actionEpoch);
    }

    private static final class PendingAction {
        private final Action action;
        private final long epoch;

        private PendingAction(Action action, long epoch) {
            this.action = action;
            this.epoch = epoch;
        }
    }

    private static final class ThreadState {
        private int index = -1;
        private int holds;
        private int actionDepth;
    }
}

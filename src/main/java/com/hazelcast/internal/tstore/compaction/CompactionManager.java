package com.hazelcast.internal.tstore.compaction;

import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

/**
 * Runs the incremental compactions of the segments on the devices of one device config.
 * <p>
 * The users of the device config register a compactor factory per partition; a segment handed
 * over by {@link #compact(TStoreUserId, int, int)} is compacted by the compactor the factory of
 * its user and partition creates. The compactions run on the manager's own daemon threads,
 * started with the first compaction: the segments of a partition always go to the same thread,
 * and each thread runs its compactors in turns of one timed compact call.
 */
public class CompactionManager {

    /**
     * Must be at least 1, since a partition's thread is partitionId % threadCount. Read once, in
     * the constructor.
     */
    public static final HazelcastProperty COMPACTION_THREAD_COUNT =
            new HazelcastProperty("hazelcast.tiered.store.compaction.thread.count", 1);

    private static final ILogger LOGGER = Logger.getLogger(CompactionManager.class);
    /**
     * Applies to each thread in turn, so terminate can wait up to 5 s per thread.
     */
    private static final long THREAD_JOIN_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Put on the queue of each thread by {@link #terminate()}; the thread stops when it takes it.
     */
    private static final CompactionJob STOP = new CompactionJob(null, -1, -1);

    private final String instanceName;
    private final int threadCount;
    private final ConcurrentMap<FactoryKey, IntFunction<IncrementalCompactor>> compactorFactories;
    /**
     * Compactors created and not finished yet; terminate interrupts them.
     */
    private final Set<IncrementalCompactor> activeCompactors = ConcurrentHashMap.newKeySet();

    // guarded by this
    private CompactionThread[] threads;
    private boolean terminated;

    public CompactionManager(int partitionCount, HazelcastProperties properties, String instanceName) {
        this.instanceName = instanceName;
        this.threadCount = properties.getInteger(COMPACTION_THREAD_COUNT);
        // Sized for one factory per partition.
        this.compactorFactories = new ConcurrentHashMap<>(partitionCount);
    }

    /**
     * @param factory creates the compactor of a segment number of the user's log in the partition
     */
    public void registerCompactorFactory(TStoreUserId uid, int partitionId, IntFunction<IncrementalCompactor> factory) {
        // A later registration for the same user and partition replaces the earlier factory. This
        // is not under the lock, unlike deregistration.
        compactorFactories.put(new FactoryKey(uid, partitionId), factory);
    }

    /**
     * No compactor is created by the factory once this returns, so a compactor of the partition
     * is either already registered with its device or never created.
     */
    public synchronized void deregisterCompactorFactory(TStoreUserId uid, int partitionId) {
        compactorFactories.remove(new FactoryKey(uid, partitionId));
    }

    /**
     * Queues the segment for compaction; ignored once the manager is terminated.
     */
    public synchronized void compact(TStoreUserId uid, int partitionId, int segmentNo) {
        if (terminated) {
            return;
        }
        // Threads are created under the lock on the first compaction only, so a manager that never
        // compacts starts none.
        if (threads == null) {
            threads = new CompactionThread[threadCount];
            for (int i = 0; i < threadCount; i++) {
                threads[i] = new CompactionThread("hz." + instanceName + ".tstore.compaction.thread-" + i);
                threads[i].start();
            }
        }
        // The same partition always lands on the same thread. Example: with 4 threads, partition 6
        // goes to thread 2.
        threads[partitionId % threadCount].queue.add(new CompactionJob(uid, partitionId, segmentNo));
    }

    /**
     * Interrupts the running compactors and stops the threads. Each interrupted compactor gets
     * one more call, in which it fails and deregisters from its device.
     */
    public void terminate() {
        CompactionThread[] threadsToStop;
        synchronized (this) {
            if (terminated) {
                return;
            }
            terminated = true;
            // Null if nothing was ever queued; then there are no threads to stop.
            threadsToStop = threads;
        }
        // Every compactor was created under the lock before terminated was set, so it is already
        // in the set. None can be added after this point.
        for (IncrementalCompactor compactor : activeCompactors) {
            compactor.interrupt();
        }
        if (threadsToStop == null) {
            return;
        }
        for (CompactionThread thread : threadsToStop) {
            // STOP goes behind the jobs already queued. Those still get their slices, but they
            // create no new compactor because terminated is set.
            thread.queue.add(STOP);
        }
        boolean interrupted = false;
        // A thread still alive after the timeout is only logged. Being a daemon, it does not keep
        // the JVM running.
        for (CompactionThread thread : threadsToStop) {
            try {
                thread.join(THREAD_JOIN_TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                // Keep joining the remaining threads. The interrupt flag is restored at the end.
                interrupted = true;
            }
            if (thread.isAlive()) {
                LOGGER.warning(thread.getName() + " did not stop in " + THREAD_JOIN_TIMEOUT_MILLIS + " ms");
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creating under the lock orders the creation with {@link #deregisterCompactorFactory} and
     * {@link #terminate()}.
     *
     * @return the compactor, or {@code null} if the factory is gone or the manager is terminated
     */
    private synchronized IncrementalCompactor createCompactor(CompactionJob job) {
        if (terminated) {
            return null;
        }
        IntFunction<IncrementalCompactor> factory = compactorFactories.get(new FactoryKey(job.uid, job.partitionId));
        if (factory == null) {
            if (LOGGER.isFineEnabled()) {
                LOGGER.fine("No compactor for " + job + ", its log is gone");
            }
            return null;
        }
        // Runs under the manager's lock, so the factory must not call back into deregistration or
        // terminate from another thread and wait on it.
        IncrementalCompactor compactor = factory.apply(job.segmentNo);
        // Added before the lock is released, so terminate always finds it to interrupt.
        activeCompactors.add(compactor);
        return compactor;
    }

    /**
     * Runs one compact call of the job, creating its compactor on the first one.
     *
     * @return whether the job needs more calls
     */
    private boolean runSlice(CompactionJob job, boolean withTimeout) {
        try {
            // The compactor is created on the first slice, not on queueing, so a job whose factory
            // was deregistered meanwhile is dropped.
            if (job.compactor == null) {
                job.compactor = createCompactor(job);
                if (job.compactor == null) {
                    return false;
                }
            }
            job.compactor.compact(withTimeout);
            if (!job.compactor.isDone()) {
                // The compactor stays in activeCompactors and the caller requeues the job.
                return true;
            }
            if (LOGGER.isFineEnabled()) {
                LOGGER.fine("Compacted " + job);
            }
        } catch (Throwable t) {
            // the compactor reports its own failure and deregisters from its device
            if (job.compactor == null) {
                // A factory failure is logged as a warning. A compaction failure is only logged at
                // fine level, since the compactor reports it itself.
                LOGGER.warning("Cannot create the compactor for " + job, t);
            } else if (LOGGER.isFineEnabled()) {
                LOGGER.fine("Compaction failed for " + job, t);
            }
        }
        if (job.compactor != null) {
            // Reached when the job is done, failed or could not be created. It returns false, so
            // the job is never requeued.
            activeCompactors.remove(job.compactor);
        }
        return false;
    }

    private final class CompactionThread extends Thread {

        private final BlockingQueue<CompactionJob> queue = new LinkedBlockingQueue<>();

        CompactionThread(String name) {
            super(name);
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // STOP is compared by identity; no queued job equals it otherwise.
                for (CompactionJob job = queue.take(); job != STOP; job = queue.take()) {
                    // an unfinished job goes to the back, so the thread's compactors take turns
                    if (runSlice(job, true)) {
                        queue.add(job);
                    }
                }
            } catch (InterruptedException e) {
                // Interrupted while waiting. The thread falls through to the drain below rather
                // than leaving the remaining compactors registered.
                Thread.currentThread().interrupt();
            }
            // The jobs left behind the stop were created before termination and are interrupted:
            // one more untimed call lets each of them fail and deregister from its device, as a
            // timed one may use up its slice before it checks the interrupt.
            for (CompactionJob job = queue.poll(); job != null; job = queue.poll()) {
                // Jobs that never got a compactor have nothing to deregister and are dropped.
                if (job.compactor != null) {
                    runSlice(job, false);
                }
            }
        }
    }

    private static final class FactoryKey {

        final TStoreUserId uid;
        final int partitionId;

        FactoryKey(TStoreUserId uid, int partitionId) {
            this.uid = uid;
            this.partitionId = partitionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FactoryKey)) {
                return false;
            }
            FactoryKey that = (FactoryKey) o;
            // uid must not be null.
            return partitionId == that.partitionId && uid.equals(that.uid);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields equals compares.
            return Objects.hash(uid, partitionId);
        }
    }

    private static final class CompactionJob {

        final TStoreUserId uid;
        final int partitionId;
        final int segmentNo;
        /**
         * Set and read only by the thread that owns the job.
         */
        IncrementalCompactor compactor;

        CompactionJob(TStoreUserId uid, int partitionId, int segmentNo) {
            this.uid = uid;
            this.partitionId = partitionId;
            this.segmentNo = segmentNo;
        }

        @Override
        public String toString() {
            return "segment " + segmentNo + " of " + uid + " in partition " + partitionId;
        }
    }
}

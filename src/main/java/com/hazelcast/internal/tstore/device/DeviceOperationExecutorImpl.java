package com.hazelcast.internal.tstore.device;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the operations of one device config on two fixed sets of daemon threads: write operations
 * on the write threads, all others on the read threads. Every thread owns the I/O buffer it hands
 * to the operations it runs, a page long on the write threads and a block long on the read threads.
 */
public class DeviceOperationExecutorImpl implements DeviceOperationExecutor {

    /**
     * How long shutdown waits for the operations already running.
     */
    private static final long SHUTDOWN_AWAIT_SECONDS = 10;

    private final ILogger logger = Logger.getLogger(DeviceOperationExecutorImpl.class);
    private final String deviceName;
    private final ExecutorService writeExecutor;
    private final ExecutorService readExecutor;

    public DeviceOperationExecutorImpl(int writeThreads, int readThreads, int blockSize, int pageSize,
                                       String deviceName, String instanceName) {
        this.deviceName = deviceName;
        String threadNamePrefix = "hz." + instanceName + ".tstore." + deviceName;
        // Write threads get a page-sized buffer, read threads a block-sized one.
        this.writeExecutor = newExecutor(writeThreads, pageSize, threadNamePrefix + ".write-");
        this.readExecutor = newExecutor(readThreads, blockSize, threadNamePrefix + ".read-");
        if (logger.isFineEnabled()) {
            logger.fine(String.format("Started %d write and %d read threads for device '%s'",
                    writeThreads, readThreads, deviceName));
        }
    }

    /**
     * The future completes on the I/O thread, with the operation's result or the throwable it
     * threw. After {@link #shutdown()} the future fails with a {@link DeviceException}.
     */
    @Override
    public <T> CompletableFuture<T> submit(Operation<T> operation) {
        CompletableFuture<T> future = new CompletableFuture<>();
        ExecutorService executor = operation.isWrite() ? writeExecutor : readExecutor;
        try {
            executor.execute(() -> {
                try {
                    // The cast holds because every thread of both pools comes from newExecutor.
                    // The buffer is reused by each operation on the thread, so no operation may
                    // keep it after run returns.
                    future.complete(operation.run(((IOThread) Thread.currentThread()).buffer));
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (RejectedExecutionException e) {
            // A fixed pool's queue is unbounded, so rejection happens only after shutdown.
            future.completeExceptionally(new DeviceException("Operation executor of device '" + deviceName
                    + "' is shut down", e));
        }
        return future;
    }

    /**
     * Queued operations are dropped without completing their futures, so no completion work runs
     * on the calling thread. The running ones are waited for, because they may still copy from
     * native memory the caller frees once this returns.
     */
    @Override
    public void shutdown() {
        // shutdownNow also interrupts the running operations, so they may end early with an
        // exception in their futures.
        writeExecutor.shutdownNow();
        readExecutor.shutdownNow();
        try {
            // Each executor is waited on for up to 10 s, 20 s in all.
            boolean writesDone = writeExecutor.awaitTermination(SHUTDOWN_AWAIT_SECONDS, TimeUnit.SECONDS);
            boolean readsDone = readExecutor.awaitTermination(SHUTDOWN_AWAIT_SECONDS, TimeUnit.SECONDS);
            if (!writesDone || !readsDone) {
                logger.warning("Operations of device '" + deviceName + "' are still running after shutdown");
            }
        } catch (InterruptedException e) {
            // If the wait on the write threads is interrupted, the read threads are not waited on
            // at all.
            Thread.currentThread().interrupt();
        }
        if (logger.isFineEnabled()) {
            logger.fine("Shut down the operation executor of device '" + deviceName + "'");
        }
    }

    private static ExecutorService newExecutor(int threadCount, int bufferSize, String threadNamePrefix) {
        AtomicInteger threadNo = new AtomicInteger();
        // Numbers start at 0 per executor. Example: "hz.<instance>.tstore.<device>.write-0".
        ThreadFactory threadFactory = task -> new IOThread(task, threadNamePrefix + threadNo.getAndIncrement(),
                bufferSize);
        // The pool creates its threads as tasks arrive, up to threadCount.
        return Executors.newFixedThreadPool(threadCount, threadFactory);
    }

    private static final class IOThread extends Thread {

        private final byte[] buffer;

        IOThread(Runnable task, String name, int bufferSize) {
            super(task, name);
            // Allocated once per thread and shared by every operation it runs.
            this.buffer = new byte[bufferSize];
            setDaemon(true);
        }
    }
}

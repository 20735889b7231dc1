package com.hazelcast.internal.tstore.device;

import java.util.concurrent.CompletableFuture;

/**
 * Runs the I/O operations of the devices of one device config on its own threads.
 */
public interface DeviceOperationExecutor {

    <T> CompletableFuture<T> submit(Operation<T> operation);

    /**
     * In DeviceOperationExecutorImpl, queued operations are dropped without completing their
     * futures, and later submits fail with a DeviceException.
     */
    void shutdown();

    /**
     * An I/O operation of a device.
     *
     * @param <T> the result type
     */
    interface Operation<T> {

        /**
         * @param buffer the running thread's I/O buffer, or {@code null} when run by the caller
         */
        T run(byte[] buffer);

        /**
         * Write operations run on the write threads, the others on the read threads.
         */
        boolean isWrite();
    }
}

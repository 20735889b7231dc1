// Stand-in for the hosting platform's concurrency helpers (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util;

import java.util.concurrent.Executor;

/**
 * Concurrency helpers.
 */
public final class ConcurrencyUtil {

    /**
     * Runs each task on the calling thread.
     */
    public static final Executor CALLER_RUNS = Runnable::run;

    private ConcurrencyUtil() {
    }
}

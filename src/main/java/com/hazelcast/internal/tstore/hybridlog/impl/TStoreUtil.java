package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.logging.ILogger;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import static com.hazelcast.internal.tstore.PaddingUtil.leftPadWithZero;

/**
 * Helpers of the hybrid log: monotonic updates of addresses and pages, alignment and the
 * formatting of log messages.
 */
public final class TStoreUtil {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private TStoreUtil() {
    }

    /**
     * Raises the field to {@code newValue} unless it is already at least that high.
     *
     * @return true if this call raised the field
     */
    static <T> boolean monotonicUpdate(T obj, AtomicLongFieldUpdater<T> updater, long newValue) {
        return monotonicUpdate(obj, updater, newValue, null);
    }

    /**
     * Raises the field to {@code newValue} unless it is already at least that high, and calls
     * {@code onUpdated} with the old and the new value when this call raised it.
     *
     * @return true if this call raised the field
     */
    static <T> boolean monotonicUpdate(T obj, AtomicLongFieldUpdater<T> updater, long newValue, LongUpdateObserver onUpdated) {
        // A raise by another thread between the read and the CAS makes the loop read again, so the
        // field never goes down.
        long oldValue;
        do {
            oldValue = updater.get(obj);
            if (oldValue >= newValue) {
                // Equal counts as already raised: the call returns false and the observer is not
                // called.
                return false;
            }
        } while (!updater.compareAndSet(obj, oldValue, newValue));
        // Only the thread whose CAS won calls the observer, with the value it replaced.
        if (onUpdated != null) {
            onUpdated.onUpdated(oldValue, newValue);
        }
        return true;
    }

    /**
     * Raises the field to {@code newValue} unless it is already at least that high.
     *
     * @return true if this call raised the field
     */
    static <T> boolean monotonicUpdate(T obj, AtomicIntegerFieldUpdater<T> updater, int newValue) {
        int oldValue;
        do {
            oldValue = updater.get(obj);
            if (oldValue >= newValue) {
                return false;
            }
        } while (!updater.compareAndSet(obj, oldValue, newValue));
        return true;
    }

    /**
     * Logs the message of a failed assertion as severe, since an {@link AssertionError} may get
     * lost on the thread that raised it.
     *
     * @return the message
     */
    static String loggingAssertMessage(ILogger logger, String format, Object... args) {
        // Without arguments the format is not parsed, so a message holding '%' is logged as it
        // stands.
        String message = args.length == 0 ? format : String.format(format, args);
        logger.severe(message);
        return message;
    }

    static String prettyFormatPhysical(long physicalAddress) {
        // Example: 0x1a2b gives "phy:0x000000001a2b".
        return "phy:0x" + leftPadWithZero(Long.toHexString(physicalAddress), 12);
    }

    static String hybridLogStr(String id) {
        return "hlog:" + id;
    }

    /**
     * @return the local epoch of the current thread, if registered
     */
    static String epochStr(Epoch epoch) {
        if (!epoch.isCurrentThreadRegistered()) {
            return "epoch:-";
        }
        int threadIndex = epoch.getCurrentThreadIndex();
        return "epoch:" + epoch.getThreadEpoch(threadIndex) + "@" + threadIndex;
    }

    static long align8Bytes(long value) {
        // Rounds up to a multiple of 8: 13 gives 16, 16 stays 16. Values within 7 of
        // Long.MAX_VALUE wrap to negative.
        return (value + 7L) & ~7L;
    }

    /**
     * @return the size rounded up to a multiple of 8
     */
    public static int padTo8Bytes(int size) {
        // Example: 1 gives 8, 9 gives 16. Sizes within 7 of Integer.MAX_VALUE wrap to negative.
        return (size + 7) & ~7;
    }

    /**
     * Told of a raised value.
     */
    @FunctionalInterface
    interface LongUpdateObserver {
        void onUpdated(long oldValue, long newValue);
    }
}

package com.hazelcast.internal.tstore;

/**
 * Base of the exceptions thrown by the tiered store.
 */
public class TStoreException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers without throws clauses.
     */
    public TStoreException(String message) {
        super(message);
    }

    public TStoreException(Throwable cause) {
        super(cause);
    }

    public TStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

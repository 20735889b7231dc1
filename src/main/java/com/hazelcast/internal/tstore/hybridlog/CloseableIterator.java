package com.hazelcast.internal.tstore.hybridlog;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator holding resources until it is closed.
 */
public interface CloseableIterator<E> extends Iterator<E>, Closeable {

    /**
     * Narrowed from Closeable so that close() throws no checked IOException.
     */
    @Override
    void close();
}

package com.hazelcast.internal.tstore.hybridlog;

/**
 * Builds iterators over a range of a hybrid log.
 *
 * @param <P> the prepared slot type of the slot accessor
 * @param <T> the iterated entry type
 */
public interface HybridLogIteratorConfigurator<P, T> {

    HybridLogIteratorConfigurator<P, T> range(long startLogicalAddress, long endLogicalAddress);

    HybridLogIteratorConfigurator<P, T> slotAccessor(InMemorySlotAccessor<P, T> slotAccessor);

    HybridLogIteratorConfigurator<P, T> type(HybridLogIteratorType type);

    /**
     * The iterator holds resources until it is closed, so it must be closed also when it is not
     * run to the end.
     */
    CloseableIterator<T> iterator();
}

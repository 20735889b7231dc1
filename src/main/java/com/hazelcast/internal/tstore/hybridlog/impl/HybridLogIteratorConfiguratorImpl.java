/*
 * Collects the settings of a log iterator through chained setters and builds the iterator in
 * iterator(), which requires a slot accessor to have been set. Settings left out default to the
 * first slot of the log, an open end and the unbounded type.
 */
package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.hybridlog.CloseableIterator;
import com.hazelcast.internal.tstore.hybridlog.HybridLogIteratorConfigurator;
import com.hazelcast.internal.tstore.hybridlog.HybridLogIteratorType;
import com.hazelcast.internal.tstore.hybridlog.InMemorySlotAccessor;
import com.hazelcast.internal.util.Preconditions;

/**
 * Builds {@link LogBasedHybridLogIterator}s. By default an iterator starts at the first slot of
 * the log, is {@link HybridLogIteratorType#UNBOUNDED} and its end is the last allocated address
 * at the time it is built.
 */
class HybridLogIteratorConfiguratorImpl<P, T> implements HybridLogIteratorConfigurator<P, T> {
    private final HybridLogImpl log;
    private long startLogicalAddress;
    /**
     * -1 marks an unset end, for which iterator() picks the constructor that takes no end address.
     */
    private long endLogicalAddress = -1L;
    private InMemorySlotAccessor<P, T> slotAccessor;
    private HybridLogIteratorType type = HybridLogIteratorType.UNBOUNDED;

    HybridLogIteratorConfiguratorImpl(HybridLogImpl log) {
        this.log = log;
        // The start skips the page header, e.g. a first valid address of 0 gives a start of 8.
        this.startLogicalAddress = log.getFirstValidLogicalAddress() + PageHeaderSupport.PAGE_HEADER_SIZE;
    }

    @Override
    public HybridLogIteratorConfigurator<P, T> range(long startLogicalAddress, long endLogicalAddress) {
        // An end of -1 given here is treated the same as no end at all.
        this.startLogicalAddress = startLogicalAddress;
        this.endLogicalAddress = endLogicalAddress;
        return this;
    }

    @Override
    public HybridLogIteratorConfigurator<P, T> slotAccessor(InMemorySlotAccessor<P, T> slotAccessor) {
        this.slotAccessor = slotAccessor;
        return this;
    }

    @Override
    public HybridLogIteratorConfigurator<P, T> type(HybridLogIteratorType type) {
        this.type = type;
        return this;
    }

    @Override
    public CloseableIterator<T> iterator() {
        Preconditions.checkNotNull(slotAccessor, "The slot accessor must be set");
        return endLogicalAddress == -1L
                ? new LogBasedHybridLogIterator<>(log, startLogicalAddress, slotAccessor, type)
                : new LogBasedHybridLogIterator<>(log, startLogicalAddress, endLogicalAddress, slotAccessor, type);
    }
}

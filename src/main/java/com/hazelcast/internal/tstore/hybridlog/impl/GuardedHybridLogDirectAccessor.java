package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.hybridlog.HybridLogDirectAccessor;

/**
 * Checks direct accesses to the memory of a hybrid log against the page of the logical address.
 */
class GuardedHybridLogDirectAccessor implements HybridLogDirectAccessor {
    private final HybridLogImpl log;

    GuardedHybridLogDirectAccessor(HybridLogImpl log) {
        this.log = log;
    }

    /**
     * @throws IllegalArgumentException if the page is not in memory, or the physical address is
     * outside of it
     */
    @Override
    public void verifyAccess(long logicalAddress, long physicalAddress) {
        // The page is taken from the logical address, so the physical address is checked against
        // the page that logical address maps to.
        log.pager.verifyAccess(log.pager.pageOf(logicalAddress), physicalAddress);
    }
}

package com.hazelcast.internal.tstore.hybridlog;

/**
 * Checks direct accesses to the memory of a hybrid log.
 */
public interface HybridLogDirectAccessor {

    /**
     * Fails if the physical address is not within the in-memory page of the logical address.
     */
    void verifyAccess(long logicalAddress, long physicalAddress);
}

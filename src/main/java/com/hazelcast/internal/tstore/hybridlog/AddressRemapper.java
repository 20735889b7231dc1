package com.hazelcast.internal.tstore.hybridlog;

/**
 * Told when a record has been copied to a new logical address, so every place referring to the
 * old address can be pointed to the new one.
 *
 * @param <T> the entry type of the record
 */
@FunctionalInterface
public interface AddressRemapper<T> {

    /**
     * @return the address the record is now reachable at, or the slot accessor's raw retry status
     */
    long remap(T entry, long oldLogicalAddress, long newLogicalAddressCandidate);
}

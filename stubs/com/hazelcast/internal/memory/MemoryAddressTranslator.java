// Stand-in for the hosting platform's address translator contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.memory;

/**
 * Translates the addresses of an address space to physical native memory addresses.
 */
public interface MemoryAddressTranslator {

    /**
     * Tells whether the address currently has a physical address.
     */
    boolean isInMemory(long address);

    long asPhysicalAddress(long address);
}

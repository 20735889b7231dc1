// Stand-in for the hosting platform's disposable contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.nio;

/**
 * Something that holds resources until it is disposed.
 */
public interface Disposable {

    /**
     * Releases the resources held.
     */
    void dispose();
}

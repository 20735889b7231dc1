// Stand-in for the hosting platform's notifiable iterator contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl;

/**
 * An iterator that is told before each pass of an iteration, which may run on another thread
 * than the pass before.
 */
public interface NotifiableIterator {

    void onBeforeIteration();
}

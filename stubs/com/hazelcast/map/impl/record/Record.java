// Stand-in for the hosting platform's map record contract (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl.record;

/**
 * The record that holds the value of one map entry.
 *
 * @param <V> the type of the value
 */
public interface Record<V> {

    V getValue();
}

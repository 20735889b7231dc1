// Stand-in for the hosting platform's map entry view (not part of the tiered store); this code only passes it along.
package com.hazelcast.core;

/**
 * A view of a map entry.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public interface EntryView<K, V> {
}

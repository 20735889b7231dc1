// Stand-in for the hosting platform's record store contract of a map partition (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl.recordstore;

/**
 * The records of one map in one partition.
 */
public interface RecordStore {
}

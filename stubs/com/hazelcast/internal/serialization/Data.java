// Stand-in for the hosting platform's serialized-data type (not part of the tiered store); this code only passes it along.
package com.hazelcast.internal.serialization;

/**
 * A serialized value.
 */
public interface Data {
}

// Stand-in for the hosting platform's batch of map keys with a cursor (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl.iterator;

import com.hazelcast.internal.iteration.IterationPointer;
import com.hazelcast.internal.serialization.Data;

import java.util.List;

/**
 * A batch of keys and the pointers from which the iteration goes on.
 */
public class MapKeysWithCursor {

    private final List<Data> keys;
    private final IterationPointer[] pointers;

    public MapKeysWithCursor(List<Data> keys, IterationPointer[] pointers) {
        this.keys = keys;
        this.pointers = pointers;
    }

    public List<Data> getBatch() {
        return keys;
    }

    public IterationPointer[] getIterationPointers() {
        return pointers;
    }
}

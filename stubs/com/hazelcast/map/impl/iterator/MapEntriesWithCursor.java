// Stand-in for the hosting platform's batch of map entries with a cursor (not part of the tiered store); only the members this code calls.
package com.hazelcast.map.impl.iterator;

import com.hazelcast.internal.iteration.IterationPointer;
import com.hazelcast.internal.serialization.Data;

import java.util.List;
import java.util.Map;

/**
 * A batch of entries and the pointers from which the iteration goes on.
 */
public class MapEntriesWithCursor {

    private final List<Map.Entry<Data, Data>> entries;
    private final IterationPointer[] pointers;

    public MapEntriesWithCursor(List<Map.Entry<Data, Data>> entries, IterationPointer[] pointers) {
        this.entries = entries;
        this.pointers = pointers;
    }

    public List<Map.Entry<Data, Data>> getBatch() {
        return entries;
    }

    public IterationPointer[] getIterationPointers() {
        return pointers;
    }
}

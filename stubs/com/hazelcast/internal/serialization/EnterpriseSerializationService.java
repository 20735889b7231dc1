// Stand-in for the hosting platform's serialization service (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.serialization;

import com.hazelcast.internal.memory.HazelcastMemoryManager;
import com.hazelcast.internal.memory.MemoryAllocator;

/**
 * Turns objects into {@link Data} on the heap or in native memory, and back.
 */
public interface EnterpriseSerializationService {

    /**
     * @return the object as data of the given type; native data comes from the service's memory
     * manager
     */
    Data toData(Object obj, DataType type);

    /**
     * @return the object as data in native memory from the given allocator
     */
    Data toNativeData(Object obj, MemoryAllocator malloc);

    /**
     * @return the data as data of the given type; it is returned as is when it is of that type
     */
    Data convertData(Data data, DataType type);

    /**
     * @return the data in native memory from the given allocator; native data is returned as is
     */
    Data convertToNativeData(Data data, MemoryAllocator malloc);

    /**
     * @return the object the data holds; an object that is not data is returned as is
     */
    <T> T toObject(Object data);

    <T> T toObject(Object data, MemoryAllocator malloc);

    HazelcastMemoryManager getMemoryManager();
}

// Stand-in for the hosting platform's serialized-data type (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.serialization;

/**
 * A serialized value. Its serialized form is an {@code int} holding the payload size, in native
 * byte order, followed by the payload bytes.
 */
public interface Data {

    /**
     * @return the size of the payload in bytes
     */
    int dataSize();

    /**
     * @return the size of the serialized form in bytes: the size header and the payload
     */
    int totalSize();

    /**
     * @return a copy of the serialized form
     */
    byte[] toByteArray();

    /**
     * @return a 64-bit hash of the payload; equal payloads give equal hashes whatever the
     * implementation
     */
    long hash64();
}

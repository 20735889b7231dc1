// Stand-in for the hosting platform's member instance (not part of the tiered store); only the members this code calls.
package com.hazelcast.instance.impl;

/**
 * The member instance, known by its name.
 */
public class HazelcastInstanceImpl {

    private final String name;

    HazelcastInstanceImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

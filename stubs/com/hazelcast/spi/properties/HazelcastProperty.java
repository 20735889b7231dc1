// Stand-in for the hosting platform's named property with a default (not part of the tiered store); only the members this code calls.
package com.hazelcast.spi.properties;

/**
 * A named configuration property and its default value.
 */
public final class HazelcastProperty {

    private final String name;
    private final String defaultValue;

    public HazelcastProperty(String name, Integer defaultValue) {
        this(name, String.valueOf(defaultValue));
    }

    public HazelcastProperty(String name, Long defaultValue) {
        this(name, String.valueOf(defaultValue));
    }

    public HazelcastProperty(String name, Boolean defaultValue) {
        this(name, String.valueOf(defaultValue));
    }

    public HazelcastProperty(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}

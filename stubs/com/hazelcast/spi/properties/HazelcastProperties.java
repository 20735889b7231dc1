// Stand-in for the hosting platform's property lookup (not part of the tiered store); only the members this code calls.
package com.hazelcast.spi.properties;

import java.util.Properties;

/**
 * Looks up {@link HazelcastProperty} values: the given properties first, then the system
 * properties, then the property's default.
 */
public class HazelcastProperties {

    private final Properties properties;

    public HazelcastProperties(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    public String getString(HazelcastProperty property) {
        String value = properties.getProperty(property.getName());
        if (value == null) {
            value = System.getProperty(property.getName());
        }
        return value == null ? property.getDefaultValue() : value;
    }

    public int getInteger(HazelcastProperty property) {
        return Integer.parseInt(getString(property).trim());
    }

    public long getLong(HazelcastProperty property) {
        return Long.parseLong(getString(property).trim());
    }

    public boolean getBoolean(HazelcastProperty property) {
        return Boolean.parseBoolean(getString(property).trim());
    }
}

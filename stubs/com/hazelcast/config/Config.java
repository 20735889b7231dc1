// Stand-in for the hosting platform's member configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration of a member. It holds a default local device from the start.
 */
public class Config {

    private final Properties properties = new Properties();
    private final Map<String, DeviceConfig> deviceConfigs = new ConcurrentHashMap<>();
    private final Map<String, MapConfig> mapConfigs = new ConcurrentHashMap<>();
    private NativeMemoryConfig nativeMemoryConfig = new NativeMemoryConfig();
    private final RestConfig restConfig = new RestConfig();

    public Config() {
        addDeviceConfig(new LocalDeviceConfig());
    }

    /**
     * @return the properties of the member, by name
     */
    public Properties getProperties() {
        return properties;
    }

    public Config setProperty(String name, String value) {
        properties.setProperty(name, value);
        return this;
    }

    /**
     * @return the device configurations by name
     */
    public Map<String, DeviceConfig> getDeviceConfigs() {
        return deviceConfigs;
    }

    /**
     * @return the device configuration of that name, or {@code null} if there is none
     */
    public DeviceConfig getDeviceConfig(String name) {
        return deviceConfigs.get(name);
    }

    /**
     * Adds the device configuration, replacing one of the same name.
     */
    public Config addDeviceConfig(DeviceConfig deviceConfig) {
        deviceConfigs.put(deviceConfig.getName(), deviceConfig);
        return this;
    }

    /**
     * @return the map configurations by name
     */
    public Map<String, MapConfig> getMapConfigs() {
        return mapConfigs;
    }

    /**
     * @return the map configuration of that name; a new one, with the defaults, is added if there
     * is none
     */
    public MapConfig getMapConfig(String name) {
        // Names are matched exactly here. Hazelcast's Config also matches wildcard patterns, and
        // it starts a new configuration from the one named default.
        return mapConfigs.computeIfAbsent(name, MapConfig::new);
    }

    /**
     * Adds the map configuration, replacing one of the same name.
     */
    public Config addMapConfig(MapConfig mapConfig) {
        mapConfigs.put(mapConfig.getName(), mapConfig);
        return this;
    }

    public NativeMemoryConfig getNativeMemoryConfig() {
        return nativeMemoryConfig;
    }

    public Config setNativeMemoryConfig(NativeMemoryConfig nativeMemoryConfig) {
        this.nativeMemoryConfig = nativeMemoryConfig;
        return this;
    }

    public RestConfig getRestConfig() {
        return restConfig;
    }
}

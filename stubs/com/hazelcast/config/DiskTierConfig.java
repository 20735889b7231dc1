// Stand-in for the hosting platform's disk tier configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

/**
 * Configuration of the part of a tiered store that is kept on a device.
 */
public class DiskTierConfig {

    private boolean enabled;
    private String deviceName = LocalDeviceConfig.DEFAULT_DEVICE_NAME;

    public boolean isEnabled() {
        return enabled;
    }

    public DiskTierConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * @return the name of the device configuration, in {@link Config#getDeviceConfigs()}, of the device
     */
    public String getDeviceName() {
        return deviceName;
    }

    public DiskTierConfig setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}

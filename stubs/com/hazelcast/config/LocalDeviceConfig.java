// Stand-in for the hosting platform's local device configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

/**
 * Configuration of a device on the local file system.
 */
public class LocalDeviceConfig implements DeviceConfig {

    public static final String DEFAULT_DEVICE_NAME = "default-tiered-store-device";
    public static final int DEFAULT_BLOCK_SIZE_IN_BYTES = 4096;

    private String name = DEFAULT_DEVICE_NAME;
    private int blockSize = DEFAULT_BLOCK_SIZE_IN_BYTES;

    @Override
    public String getName() {
        return name;
    }

    public LocalDeviceConfig setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return the size in bytes of the blocks the device is read in
     */
    public int getBlockSize() {
        return blockSize;
    }

    public LocalDeviceConfig setBlockSize(int blockSize) {
        this.blockSize = blockSize;
        return this;
    }
}

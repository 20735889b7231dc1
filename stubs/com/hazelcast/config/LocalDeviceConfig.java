// Stand-in for the hosting platform's local device configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

import com.hazelcast.memory.Capacity;
import com.hazelcast.memory.MemoryUnit;

import java.io.File;

/**
 * Configuration of a device on the local file system.
 */
public class LocalDeviceConfig implements DeviceConfig {

    public static final String DEFAULT_DEVICE_NAME = "default-tiered-store-device";
    public static final String DEFAULT_DEVICE_BASE_DIR = "tiered-store";
    public static final int DEFAULT_BLOCK_SIZE_IN_BYTES = 4096;
    public static final int DEFAULT_READ_IO_THREAD_COUNT = 4;
    public static final int DEFAULT_WRITE_IO_THREAD_COUNT = 4;
    public static final Capacity DEFAULT_CAPACITY = new Capacity(256, MemoryUnit.GIGABYTES);

    private String name = DEFAULT_DEVICE_NAME;
    private File baseDir = new File(DEFAULT_DEVICE_BASE_DIR).getAbsoluteFile();
    private Capacity capacity = DEFAULT_CAPACITY;
    private int blockSize = DEFAULT_BLOCK_SIZE_IN_BYTES;
    private int readIOThreadCount = DEFAULT_READ_IO_THREAD_COUNT;
    private int writeIOThreadCount = DEFAULT_WRITE_IO_THREAD_COUNT;

    @Override
    public String getName() {
        return name;
    }

    public LocalDeviceConfig setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return the directory under which the device keeps its files
     */
    public File getBaseDir() {
        return baseDir;
    }

    public LocalDeviceConfig setBaseDir(File baseDir) {
        this.baseDir = baseDir;
        return this;
    }

    @Override
    public Capacity getCapacity() {
        return capacity;
    }

    /**
     * @return the size in bytes of the blocks the device is read in
     */
    public int getBlockSize() {
        return blockSize;
    }

    public int getReadIOThreadCount() {
        return readIOThreadCount;
    }

    public int getWriteIOThreadCount() {
        return writeIOThreadCount;
    }
}

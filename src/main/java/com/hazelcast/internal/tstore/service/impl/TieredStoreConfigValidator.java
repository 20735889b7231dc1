package com.hazelcast.internal.tstore.service.impl;

import com.hazelcast.config.Config;
import com.hazelcast.config.DeviceConfig;
import com.hazelcast.config.DiskTierConfig;
import com.hazelcast.config.LocalDeviceConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.internal.tstore.compaction.CompactionStats;
import com.hazelcast.internal.util.QuickMath;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.memory.MemoryUnit;
import com.hazelcast.spi.properties.ClusterProperty;
import com.hazelcast.spi.properties.HazelcastProperties;

/**
 * Refuses, when the service starts, the tiered store configurations that the service and the
 * logs it creates cannot run with.
 */
final class TieredStoreConfigValidator {

    private static final ILogger LOGGER = Logger.getLogger(TieredStoreConfigValidator.class);

    private TieredStoreConfigValidator() {
    }

    /**
     * Checks the hybrid log page size, the segment file size and every map with the tiered store
     * enabled: its entries live in native memory, so native memory must be enabled, and the device
     * its disk tier names must be a configured local device. A disk tier that is not enabled is
     * refused later, when the map's first log is created.
     *
     * @throws IllegalArgumentException naming the first setting that is not valid
     */
    static void validate(Config config, HazelcastProperties properties) {
        // Checked before the segment file size, because that check takes the remainder by the page
        // size and a page size of 0 would throw ArithmeticException there.
        int pageSizeInMegabytes = properties.getInteger(ClusterProperty.TIERED_STORE_HYBRID_LOG_PAGE_SIZE_IN_MEGABYTES);
        // the page size in bytes is kept in an int, so 1024 MB is the largest power of two that fits
        if (pageSizeInMegabytes <= 0 || !QuickMath.isPowerOfTwo(pageSizeInMegabytes)
                || MemoryUnit.MEGABYTES.toBytes(pageSizeInMegabytes) > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(String.format("'%s' is %d, it must be a power of two of at most 1024",
                    ClusterProperty.TIERED_STORE_HYBRID_LOG_PAGE_SIZE_IN_MEGABYTES, pageSizeInMegabytes));
        }

        // a page is written into one segment file, so a page must never span two files
        int logFileSizeInMegabytes = properties.getInteger(CompactionStats.LOG_FILE_SIZE_IN_MB);
        // For example, with 16 MB pages, a 64 MB file passes and a 40 MB file is refused.
        if (logFileSizeInMegabytes <= 0 || logFileSizeInMegabytes % pageSizeInMegabytes != 0) {
            throw new IllegalArgumentException(String.format(
                    "'%s' is %d, it must be a positive multiple of the hybrid log page size of %d megabytes",
                    CompactionStats.LOG_FILE_SIZE_IN_MB, logFileSizeInMegabytes, pageSizeInMegabytes));
        }

        // Maps without the tiered store are never checked, whatever their disk tier says.
        for (MapConfig mapConfig : config.getMapConfigs().values()) {
            if (mapConfig.getTieredStoreConfig().isEnabled()) {
                validateMap(config, mapConfig);
            }
        }
    }

    private static void validateMap(Config config, MapConfig mapConfig) {
        String mapName = mapConfig.getName();
        // This runs before the disk tier is looked at, so a tiered map needs native memory even
        // when its disk tier is off.
        if (!config.getNativeMemoryConfig().isEnabled()) {
            throw new IllegalArgumentException(String.format(
                    "Map '%s' is configured for tiered storage, which keeps its entries in native memory, "
                            + "but native memory is not enabled", mapName));
        }

        DiskTierConfig diskTierConfig = mapConfig.getTieredStoreConfig().getDiskTierConfig();
        // With the disk tier off, the device name is never looked up, so it may name a missing
        // device.
        if (!diskTierConfig.isEnabled()) {
            return;
        }
        String deviceName = diskTierConfig.getDeviceName();
        DeviceConfig deviceConfig = config.getDeviceConfig(deviceName);
        // Also fails when no device of that name is configured, since instanceof is false for
        // null.
        if (!(deviceConfig instanceof LocalDeviceConfig)) {
            throw new IllegalArgumentException(String.format(
                    "The disk tier of map '%s' names device '%s', but there is no local device of that name",
                    mapName, deviceName));
        }
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("Map '" + mapName + "' keeps its tiered store on device '" + deviceName + "'");
        }
    }
}

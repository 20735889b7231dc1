// Stand-in for the hosting platform's map configuration (not part of the tiered store); only the members this code calls.
package com.hazelcast.config;

/**
 * Configuration of a map.
 */
public class MapConfig {

    public static final int DEFAULT_BACKUP_COUNT = 1;
    public static final int DEFAULT_ASYNC_BACKUP_COUNT = 0;

    private String name;
    private int backupCount = DEFAULT_BACKUP_COUNT;
    private int asyncBackupCount = DEFAULT_ASYNC_BACKUP_COUNT;
    private TieredStoreConfig tieredStoreConfig = new TieredStoreConfig();

    public MapConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the number of synchronous and asynchronous backups
     */
    public int getTotalBackupCount() {
        return backupCount + asyncBackupCount;
    }

    public TieredStoreConfig getTieredStoreConfig() {
        return tieredStoreConfig;
    }
}

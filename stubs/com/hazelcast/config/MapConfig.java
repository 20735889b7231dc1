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

    public MapConfig setName(String name) {
        this.name = name;
        return this;
    }

    public int getBackupCount() {
        return backupCount;
    }

    public MapConfig setBackupCount(int backupCount) {
        this.backupCount = backupCount;
        return this;
    }

    public int getAsyncBackupCount() {
        return asyncBackupCount;
    }

    public MapConfig setAsyncBackupCount(int asyncBackupCount) {
        this.asyncBackupCount = asyncBackupCount;
        return this;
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

    public MapConfig setTieredStoreConfig(TieredStoreConfig tieredStoreConfig) {
        this.tieredStoreConfig = tieredStoreConfig;
        return this;
    }
}

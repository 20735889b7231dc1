/*
 * Creates the hybrid logs that back tiered-store map partitions and indexes, each tied to a local
 * storage device inside a directory named after this member's UUID. Per-device resources are
 * created lazily, keyed by device name, the first time a device is needed: the directory lock, the
 * compaction manager and stats, and the operation executor. init must run before any log is
 * created, because it builds the shared page pool and, in global mode, the single global epoch.
 * Otherwise each partition gets its own local epoch. reset releases the directory locks. shutdown
 * stops the executors and compaction managers, closes the epoch and page pool, and deletes this
 * member's UUID directories.
 */
package com.hazelcast.internal.tstore.service.impl;

import com.hazelcast.cluster.Member;
import com.hazelcast.config.Config;
import com.hazelcast.config.DeviceConfig;
import com.hazelcast.config.DiskTierConfig;
import com.hazelcast.config.IndexConfig;
import com.hazelcast.config.LocalDeviceConfig;
import com.hazelcast.config.NativeMemoryConfig;
import com.hazelcast.config.TieredStoreConfig;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.memory.HazelcastMemoryManager;
import com.hazelcast.internal.memory.MemoryAllocator;
import com.hazelcast.internal.metrics.DynamicMetricsProvider;
import com.hazelcast.internal.metrics.MetricDescriptor;
import com.hazelcast.internal.metrics.MetricsCollectionContext;
import com.hazelcast.internal.nio.IOUtil;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.TStoreException;
import com.hazelcast.internal.tstore.compaction.CompactionManager;
import com.hazelcast.internal.tstore.compaction.CompactionStats;
import com.hazelcast.internal.tstore.device.Device;
import com.hazelcast.internal.tstore.device.DeviceOperationExecutor;
import com.hazelcast.internal.tstore.device.DeviceOperationExecutorImpl;
import com.hazelcast.internal.tstore.device.HybridLogFileHandlePool;
import com.hazelcast.internal.tstore.device.local.LocalStorageDevice;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.hybridlog.HybridLogConfiguration;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.hybridlog.impl.PagePool;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.internal.tstore.service.TieredStoreService;
import com.hazelcast.internal.tstore.service.TieredStoreUser;
import com.hazelcast.internal.util.DirectoryLock;
import com.hazelcast.internal.util.MapUtil;
import com.hazelcast.internal.util.UuidUtil;
import com.hazelcast.logging.ILogger;
import com.hazelcast.map.impl.EnterpriseMapContainer;
import com.hazelcast.map.impl.EnterprisePartitionContainer;
import com.hazelcast.map.impl.MapContainer;
import com.hazelcast.map.impl.MapService;
import com.hazelcast.map.impl.MapServiceContext;
import com.hazelcast.memory.Capacity;
import com.hazelcast.memory.MemoryUnit;
import com.hazelcast.spi.impl.NodeEngine;
import com.hazelcast.spi.impl.NodeEngineImpl;
import com.hazelcast.spi.properties.ClusterProperty;
import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

@SuppressWarnings("checkstyle:methodcount")
public class TieredStoreServiceImpl implements TieredStoreService, DynamicMetricsProvider {

    static final String LOGGER_NAME = "TStore:Service";

    private static final boolean DEFAULT_REMOVE_DEVICE_DIR_ON_MEMBER_START = true;

    /**
     * Chooses what happens at member start to UUID-named directories of members not in the
     * cluster: true (the default) deletes them, false only logs a warning.
     */
    private static final HazelcastProperty REMOVE_DEVICE_DIR_ON_MEMBER_START =
            new HazelcastProperty("hazelcast.tiered.store.remove.unexpected.device.dirs.on.member.start",
                    DEFAULT_REMOVE_DEVICE_DIR_ON_MEMBER_START);

    /**
     * Fraction of a hybrid log's capacity given to read-only pages; the rest goes to mutable
     * pages. For example, 100 MB gives a 10 MB read-only share.
     */
    private static final double HYBRID_LOG_READONLY_PERCENTAGE = 0.1;
    /**
     * Thread bound passed to every Epoch this service creates. On an 8-processor machine it is 32.
     */
    private static final int EPOCH_MAX_THREADS_SUPPORTED = 4 * Runtime.getRuntime().availableProcessors();
    /**
     * Upper bound on mkdirs retries for a store directory in createDevice.
     */
    private static final int MAX_DIR_CREATION_ATTEMPTS = 10;

    /**
     * Page size in bytes, shared by the page pool, every device and every executor.
     */
    private final int hybridLogPageSize;
    private final boolean clearDeviceDirOnMemberStart;

    private final Node node;
    private final ILogger logger;
    private final HazelcastProperties properties;
    private final Supplier<MemoryAllocator> memoryAllocatorSupplier;

    /**
     * Source of store ids for devices. The first id is 1, and ids keep rising across reset.
     */
    private final AtomicInteger storeIdSeq = new AtomicInteger();
    /**
     * The three maps below are keyed by device name and hold one entry per device. Each entry is
     * created on first use in createDevice and cleared in shutdown.
     */
    private final ConcurrentMap<String, DeviceOperationExecutor> deviceExecutors;
    private final ConcurrentMap<String, CompactionStats> deviceCompactionStats;
    private final ConcurrentMap<String, CompactionManager> deviceCompactionManagers;
    private final TieredStoreServiceImplMetrics metrics = new TieredStoreServiceImplMetrics();
    /**
     * Directory lock per device name, held from the first createDevice for that device until reset
     * or shutdown.
     */
    private final ConcurrentMap<String, DirectoryLock> locksByDeviceDir = new ConcurrentHashMap<>();

    /**
     * Set only in init or reset, and only in global mode; it stays null otherwise.
     */
    private volatile Epoch globalEpoch;
    private volatile MemoryAllocator memoryAllocator;
    private volatile PagePool pagePool;
    /**
     * Assigned once in init from the map service context. It decides whether hybrid logs use the
     * global epoch or a per-partition local epoch.
     */
    private boolean forciblyUseGlobalEpoch;

    /**
     * No native memory is touched here. The allocator supplier is only stored and is called later
     * in init and reset.
     */
    TieredStoreServiceImpl(Node node, Supplier<MemoryAllocator> memoryAllocatorSupplier) {
        this.node = node;
        this.logger = node.getLogger(LOGGER_NAME);
        this.properties = node.getProperties();

        this.memoryAllocatorSupplier = memoryAllocatorSupplier;

        clearDeviceDirOnMemberStart = properties.getBoolean(REMOVE_DEVICE_DIR_ON_MEMBER_START);
        // The property is in megabytes, so a value of 4 becomes 4 * 1024 * 1024 = 4194304 bytes.
        hybridLogPageSize = (int) MemoryUnit.MEGABYTES
                .toBytes(properties.getInteger(ClusterProperty.TIERED_STORE_HYBRID_LOG_PAGE_SIZE_IN_MEGABYTES));

        if (logger.isFineEnabled()) {
            logger.fine("Enabling tiered store");
        }

        Config config = node.getConfig();
        // Validation runs before any map is sized or any estimate logged, so an invalid config
        // fails construction.
        TieredStoreConfigValidator.validate(config, properties);
        logMinimumClusterSize(config);

        deviceExecutors = MapUtil.createConcurrentHashMap(1);
        deviceCompactionStats = MapUtil.createConcurrentHashMap(config.getDeviceConfigs().size());
        deviceCompactionManagers = MapUtil.createConcurrentHashMap(config.getDeviceConfigs().size());
    }

    @Override
    public CompactionManager getOrNullCompactionManager(String deviceName) {
        // Returns null until createDevice has run for that device name, and again after shutdown.
        return deviceCompactionManagers.get(deviceName);
    }

    /**
     * Returns the live map the service itself updates, not a snapshot.
     */
    public ConcurrentMap<String, CompactionStats> getDeviceCompactionStats() {
        return deviceCompactionStats;
    }

    /**
     * Only logs an estimate and never fails.
     */
    private void logMinimumClusterSize(Config config) {
        // calculation takes into account the worst case e.g. copies across both dimensions
        // multiply by the amount of backups
        // and assuming the member is "full to the brim" to arrive at an (approximate) minimum cluster size
        NativeMemoryConfig nativeMemoryConfig = config.getNativeMemoryConfig();
        // Sums, over maps with tiered store enabled, the memory-tier capacity times (backups + 1).
        // With no such maps the sum is 0 and the logged count is 0.
        long totalMemoryRequiredClusterWide = config.getMapConfigs().values().stream()
                .filter(mapConfig -> mapConfig.getTieredStoreConfig().isEnabled())
                .mapToLong(mapConfig -> (mapConfig.getTotalBackupCount() + 1)
                        * mapConfig.getTieredStoreConfig().getMemoryTierConfig().getCapacity().bytes())
                .sum();
        double perMemberMemoryUsable = nativeMemoryConfig.getCapacity().bytes()
                * ((100.0 - nativeMemoryConfig.getMetadataSpacePercentage()) / 100.0) * 0.8;

        // Example: one map with a 1 GB memory tier and 1 backup needs 2 GB. With 1 GB native
        // memory and 12% metadata space, each member has 1 * 0.88 * 0.8 = 0.704 GB usable, and 2 /
        // 0.704 = 2.84 rounds up to 3 members.
        int requiredMembers = (int) Math.ceil(totalMemoryRequiredClusterWide / perMemberMemoryUsable);
        logger.info(String.format(
                "Given the configured '%s' native memory, at least %d members should be in the cluster to prevent "
                        + "out of memory errors caused by tiered store operations",
                nativeMemoryConfig.getCapacity(), requiredMembers));
    }

    /**
     * Builds the per-partition log for a map's entries, with the id user/map/pNNN. It gets half of
     * the map's memory-tier capacity, divided evenly across all partitions.
     */
    private HybridLogImpl newHybridLog(
            TieredStoreConfig tieredStoreConfig,
            TieredStoreUser user,
            int partitionCount,
            MapContainer mapContainer,
            int partitionId
    ) {
        String mapName = mapContainer.getName();
        // Digit count of the partition count, used to zero-pad ids. With 271 partitions, log10 is
        // 2.43, giving 3 digits, so partition 7 becomes "p  7" and then "p007".
        int partitionDigits = (int) (Math.log10(partitionCount) + 1);
        String partitionIdStr = String.format("p%1$" + partitionDigits + "s", partitionId).replace(' ', '0');
        String hybridLogId = user.name().toLowerCase(Locale.ROOT) + File.separator
                + mapName + File.separator
                + partitionIdStr;
        Capacity capacity = tieredStoreConfig.getMemoryTierConfig().getCapacity();
        long capacityBytes = capacity.bytes() / 2; // hybrid log is given 50% of the global partition map store budget
        // Example: a 2 GB memory tier gives 1 GB, which over 271 partitions is about 3.96 MB per
        // log.
        long perHybridLogCapacity = capacityBytes / partitionCount;

        Epoch effectiveEpoch = getEpoch(mapContainer, partitionId);
        // For map entries the device name and the user name are both the map name, so the store
        // directory is user/escaped(map)/pNNN.
        return newHybridLog0(tieredStoreConfig, user, effectiveEpoch, mapName, mapName, partitionId, partitionIdStr,
                hybridLogId, perHybridLogCapacity);
    }

    /**
     * Picks the epoch once per log. In global mode every log shares one epoch; otherwise the
     * partition container supplies one epoch per map container. Each helper asserts the flag it
     * expects.
     */
    public Epoch getEpoch(MapContainer mapContainer, int partitionId) {
        return forciblyUseGlobalEpoch
                ? globalEpoch()
                : localEpoch(mapContainer, partitionId);
    }

    /**
     * Builds one log for a whole index. Its capacity is half of the index memory tier, not divided
     * by partition count. It always uses the global epoch and the container of partition 0, and
     * the assert requires global mode.
     */
    private HybridLogImpl newGlobalIndexHybridLog(
            TieredStoreConfig tieredStoreConfig,
            TieredStoreUser user,
            String mapName,
            IndexConfig indexConfig,
            String tag
    ) {
        Capacity capacity = indexConfig.getBTreeIndexConfig().getMemoryTierConfig().getCapacity();
        long capacityBytes = capacity.bytes() / 2; // hybrid log is given 50% of the global partition map store budget
        // The index name joined with the tag replaces the partition segment, both in the log id
        // and in the store directory name.
        String indexName = indexConfig.getName() + "_" + tag;
        String hybridLogId = user.name().toLowerCase(Locale.ROOT) + File.separator
                + mapName + File.separator
                + indexName;
        assert forciblyUseGlobalEpoch;
        Epoch epoch = globalEpoch();
        // use constant partition id 0, and create a store in the global maps directory
        return newHybridLog0(tieredStoreConfig, user, epoch, mapName, mapName + "_" + indexName, 0, indexName,
                hybridLogId, capacityBytes);
    }

    /**
     * Builds one index log per partition, stored under user/escaped(map_index)/pNNN, with capacity
     * split across partitions like map logs. It always asks for a local epoch, and localEpoch
     * asserts that global mode is off.
     */
    private HybridLogImpl newPartitionedIndexHybridLog(
            TieredStoreConfig tieredStoreConfig,
            TieredStoreUser user,
            int partitionCount,
            MapContainer mapContainer,
            IndexConfig indexConfig,
            int partitionId,
            String tag
    ) {
        String mapName = mapContainer.getName();
        String indexName = indexConfig.getName() + "_" + tag;
        int partitionDigits = (int) (Math.log10(partitionCount) + 1);
        String partitionIdStr = String.format("p%1$" + partitionDigits + "s", partitionId).replace(' ', '0');
        String hybridLogId = user.name().toLowerCase(Locale.ROOT) + File.separator
                + mapName + File.separator
                + indexName + File.separator
                + partitionIdStr;
        Capacity capacity = indexConfig.getBTreeIndexConfig().getMemoryTierConfig().getCapacity();
        long capacityBytes = capacity.bytes() / 2; // hybrid log is given 50% of the global partition map store budget
        long perHybridLogCapacity = capacityBytes / partitionCount;

        Epoch localEpoch = localEpoch(mapContainer, partitionId);
        return newHybridLog0(tieredStoreConfig, user, localEpoch, mapName, mapName + "_" + indexName, partitionId,
                partitionIdStr,
                hybridLogId, perHybridLogCapacity);
    }

    /**
     * Turns a byte budget into page counts. Read-only pages get the ceiling of 10% and mutable
     * pages get the remainder, each floored to whole pages and never fewer than 1. So every log
     * has at least two pages, even for a tiny or zero budget.
     */
    @SuppressWarnings({"checkstyle:ParameterNumber"})
    private HybridLogImpl newHybridLog0(
            TieredStoreConfig tieredStoreConfig,
            TieredStoreUser user,
            Epoch effectiveEpoch,
            String name,
            String userName,
            int partitionId,
            String partitionIdStr,
            String hybridLogId,
            long capacityBytes
    ) {
        long desiredReadOnlyCapacity = (long) Math.ceil(capacityBytes * HYBRID_LOG_READONLY_PERCENTAGE);
        // Example with 4 MB pages and 100 MB: read-only is 10485760 / 4194304 = 2 pages, and
        // mutable is 94371840 / 4194304 = 22.5, which floors to 22 pages.
        int readOnlyPages = (int) Math.max(desiredReadOnlyCapacity / hybridLogPageSize, 1);

        long desiredMutableCapacity = capacityBytes - desiredReadOnlyCapacity;
        int mutablePages = (int) Math.max(desiredMutableCapacity / hybridLogPageSize, 1);

        HybridLogConfiguration config = new HybridLogConfiguration()
                .setPageSize(hybridLogPageSize)
                .setReadOnlyPages(readOnlyPages)
                .setMutablePages(mutablePages);

        // The partition container supplies the file handle pool and the partition id for the
        // device. Global index logs always use partition 0.
        MapServiceContext mapServiceContext = getMapServiceContext();
        EnterprisePartitionContainer partitionContainer =
                (EnterprisePartitionContainer) mapServiceContext.getPartitionContainer(partitionId);

        Device device = createDevice(tieredStoreConfig.getDiskTierConfig(), user, name, partitionContainer,
                partitionIdStr, userName);
        // Uses the page pool built in init, so logs can only be created after init.
        HybridLogImpl hlog = new HybridLogImpl(hybridLogId, config, effectiveEpoch, pagePool, device);

        // The log's constructor takes the device, so the device can only be bound back to its log
        // once the log exists.
        device.init(hlog);
        return hlog;
    }

    /**
     * Finds this member's existing directory baseDir/<thisUuid>/<escaped device name> and locks
     * it, or creates and locks a new one.
     */
    private DirectoryLock acquireDir(LocalDeviceConfig config) {
        String deviceName = config.getName();
        String escapedDeviceName = Escaping.escape(deviceName);
        File baseDir = config.getBaseDir();
        ensureDirHasCreated(baseDir);

        // The filter accepts only directories named with this member's UUID that already contain
        // the device subdirectory. Every other entry is logged at fine level and rejected.
        File[] deviceDirsForNode = baseDir.listFiles(f -> {
            UUID thisNodesUuid = node.getThisUuid();

            if (f.isDirectory()
                    && UuidUtil.isUUID(f.getName())
                    && thisNodesUuid.equals(UUID.fromString(f.getName()))) {
                File subDirAsDeviceDir = new File(f, escapedDeviceName);
                boolean directory = subDirAsDeviceDir.isDirectory();
                if (!directory) {
                    logger.fine("No device directory exists at " + subDirAsDeviceDir.getAbsolutePath()
                            + " for " + deviceName);
                }
                return directory;
            }
            logger.fine(f.getAbsolutePath() + " is not a valid TStore directory");
            return false;
        });

        // listFiles returns null on an I/O error. Both null and an empty result lead to a fresh
        // directory.
        if (deviceDirsForNode == null || deviceDirsForNode.length == 0) {
            return newDeviceDirForNode(baseDir, escapedDeviceName);
        }

        // there can exists only at most 1 device dir for a given device-name
        File dir = deviceDirsForNode[0];
        File subDirAsDeviceDir = new File(dir, escapedDeviceName);
        logger.fine("Trying to lock existing TStore device directory: " + subDirAsDeviceDir.getAbsolutePath());
        DirectoryLock directoryLock = DirectoryLock.lockForDirectory(subDirAsDeviceDir, logger);
        logger.info("Found existing TStore directory: " + subDirAsDeviceDir.getAbsolutePath());
        return directoryLock;
    }

    /**
     * Called at member start. Only local device configs have base directories to inspect.
     */
    public void removeOrLogUnexpectedDeviceDirsOnMemberStart() {
        Map<String, DeviceConfig> deviceConfigs = node.getConfig().getDeviceConfigs();
        for (DeviceConfig deviceConfig : deviceConfigs.values()) {
            if (deviceConfig instanceof LocalDeviceConfig) {
                removeOrLogDeviceDir((LocalDeviceConfig) deviceConfig);
            }
        }
    }

    /**
     * Finds any unexpected UUID directories for the given configuration. If found then they are
     * either deleted if {@link #clearDeviceDirOnMemberStart} is true, otherwise these directories
     * are logged as unexpected items that is to be removed manually.
     *
     * @param config the given configuration to check for unexpected UUID directories for
     */
    private void removeOrLogDeviceDir(LocalDeviceConfig config) {
        // A base directory that does not exist yet has nothing stale in it.
        File baseDir = config.getBaseDir();
        if (!Files.isDirectory(baseDir.toPath())) {
            return;
        }
        // Known UUIDs come from the current member list, so this member's own directory is never
        // selected.
        List<String> paths = findUnknownMembersNodeUuidDirs(baseDir);

        for (String path : paths) {
            if (clearDeviceDirOnMemberStart) {
                logger.fine("Trying to delete unknown members dir=" + path);
                File directory = new File(path);
                IOUtil.deleteQuietly(directory);
            } else {
                logger.warning("Found unexpected tiered storage directory, it can be a candidate for manual "
                        + "removal=" + path);
            }
        }
    }

    /**
     * Collects absolute paths of subdirectories whose names parse as UUIDs of no current member.
     * Plain files, non-UUID names and an unlistable base directory all yield nothing.
     */
    private List<String> findUnknownMembersNodeUuidDirs(File baseDir) {
        List<String> paths = new ArrayList<>();

        Set<UUID> knownNodeUuids = new HashSet<>();
        Set<Member> knownMembers = node.getClusterService().getMembers();
        for (Member member : knownMembers) {
            knownNodeUuids.add(member.getUuid());
        }

        File[] files = baseDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (file.isDirectory() && UuidUtil.isUUID(fileName)
                        && !knownNodeUuids.contains(UUID.fromString(fileName))) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    /**
     * Creates both levels, baseDir/<thisUuid> and then the device subdirectory, before locking the
     * innermost one.
     */
    private DirectoryLock newDeviceDirForNode(File baseDir, String deviceName) {
        String nodeUuidDirName = node.getThisUuid().toString();
        File nodeUuidDir = new File(baseDir, nodeUuidDirName);
        ensureDirHasCreated(nodeUuidDir);

        File subDirAsDeviceDir = new File(nodeUuidDir, deviceName);
        ensureDirHasCreated(subDirAsDeviceDir);
        logger.info("Created new empty TStore directory: "
                + subDirAsDeviceDir.getAbsolutePath());

        return DirectoryLock.lockForDirectory(subDirAsDeviceDir, logger);
    }

    /**
     * The second exists check treats a directory created concurrently between the checks as
     * success. The final check rejects a regular file sitting at the path.
     */
    static void ensureDirHasCreated(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            if (!dir.exists()) {
                throw new TStoreException("Could not locate or create base directory. Please check filesystem permissions in "
                        + dir.getAbsolutePath());
            }
        }
        if (!dir.isDirectory()) {
            throw new TStoreException(dir.getAbsolutePath() + " is not a directory!");
        }
    }

    /**
     * Resolves the device-wide resources for the disk tier's device, creates the log's own store
     * directory, and wraps them in a LocalStorageDevice. It throws if the disk tier is disabled.
     */
    @Nonnull
    private Device createDevice(
            DiskTierConfig diskTierConfig,
            TieredStoreUser user,
            String name,
            EnterprisePartitionContainer partitionContainer,
            String partitionIdStr,
            String userName
    ) {
        if (!diskTierConfig.isEnabled()) {
            throw new IllegalArgumentException(
                    String.format("Map '%s' is configured for tiered storage, but disk tier store is not enabled. "
                            + "Currently this is not supported, disk tier store must be enabled", name));
        }

        String deviceName = diskTierConfig.getDeviceName();
        // The cast requires the named device config to be a LocalDeviceConfig. The null check is
        // only an assertion, so it is skipped when assertions are off.
        LocalDeviceConfig localDeviceConfig = (LocalDeviceConfig) node.getConfig().getDeviceConfig(deviceName);
        assert localDeviceConfig != null : "must have a matching localDeviceConfig for " + deviceName;
        // Only the first call for a device acquires the lock; later calls reuse it. baseDir is the
        // locked device directory, not the configured base directory.
        File baseDir = locksByDeviceDir.computeIfAbsent(
                deviceName,
                deviceNameAsKey -> acquireDir(localDeviceConfig)).getDir();

        CompactionManager compactionManager = deviceCompactionManagers.computeIfAbsent(
                deviceName,
                deviceNameAsKey -> createCompactionManager());
        // Stats are built from the compaction manager, so the manager is resolved first.
        CompactionStats compactionStats = deviceCompactionStats.computeIfAbsent(
                deviceName,
                deviceNameAsKey -> createCompactionStats(localDeviceConfig, compactionManager));
        DeviceOperationExecutor deviceOperationExecutor = deviceExecutors.computeIfAbsent(deviceName,
                deviceNameAsKey -> createDeviceOperationExecutor(localDeviceConfig));

        // Called once per created device, which means once per hybrid log.
        metrics.registerDevice(localDeviceConfig);

        // Store path is deviceDir/user/escaped(userName)/partitionIdStr. For a map entry log of
        // partition 7 out of 271, it ends with escaped(map)/p007.
        File storePath = Paths.get(baseDir.getAbsolutePath(), user.name().toLowerCase(), Escaping.escape(userName),
                partitionIdStr).toFile();
        // Stops early once the path exists, including when another thread created it. Failure is
        // reported only after all 10 attempts.
        for (int attempt = 0; attempt < MAX_DIR_CREATION_ATTEMPTS && !storePath.exists(); ++attempt) {
            if (storePath.mkdirs() && logger.isFineEnabled()) {
                logger.fine(String.format("Created directory '%s'", storePath));
            }
        }

        if (!storePath.exists()) {
            throw new TStoreException(String.format("Unable to create directory '%s'", storePath));
        }

        // Each device gets a distinct id from this service.
        int storeId = storeIdSeq.incrementAndGet();
        // Looked up by name in the partition container, so logs sharing a name in one partition
        // share a pool.
        HybridLogFileHandlePool hybridLogFileHandlePool = partitionContainer.getOrCreateHandlePool(name);
        int partitionId = partitionContainer.getPartitionId();
        LocalStorageDevice device = new LocalStorageDevice(storeId, new TStoreUserId(user, userName), localDeviceConfig,
                hybridLogPageSize,
                storePath, hybridLogFileHandlePool, deviceOperationExecutor, compactionStats, partitionId, true,
                properties);
        if (logger.isFineEnabled()) {
            logger.fine("Added local device '" + localDeviceConfig.getName() + "' with path '"
                    + localDeviceConfig.getBaseDir() + "'");
        }
        return device;
    }

    @Override
    @Nonnull
    public Epoch globalEpoch() {
        assert forciblyUseGlobalEpoch;
        return globalEpoch;
    }

    /**
     * Delegates to the partition container, which holds one epoch per map container in that
     * partition.
     */
    Epoch localEpoch(MapContainer mapContainer, int partitionId) {
        assert !forciblyUseGlobalEpoch;
        MapServiceContext mapServiceContext = getMapServiceContext();
        EnterprisePartitionContainer partitionContainer =
                (EnterprisePartitionContainer) mapServiceContext.getPartitionContainer(partitionId);
        return partitionContainer.getOrCreateLocalEpoch(mapContainer);
    }

    /**
     * One executor per device, sized from the device's read and write thread counts and block
     * size.
     */
    @Nonnull
    private DeviceOperationExecutorImpl createDeviceOperationExecutor(LocalDeviceConfig localDeviceConfig) {
        return new DeviceOperationExecutorImpl(
                localDeviceConfig.getWriteIOThreadCount(),
                localDeviceConfig.getReadIOThreadCount(),
                localDeviceConfig.getBlockSize(),
                hybridLogPageSize,
                localDeviceConfig.getName(), node.hazelcastInstance.getName());
    }

    /**
     * Partition count comes from the partition service and drives both id padding and capacity
     * division.
     */
    @Override
    @Nonnull
    public HybridLog createHybridLog(TieredStoreUser user, MapContainer mapContainer, int partitionId) {
        int partitionCount = node.getNodeEngine().getPartitionService().getPartitionCount();
        TieredStoreConfig tstoreConfig = mapContainer.getMapConfig().getTieredStoreConfig();

        HybridLogImpl hybridLog = newHybridLog(tstoreConfig, user, partitionCount, mapContainer, partitionId);

        addRootDirPathToMapContainer(mapContainer, hybridLog);

        return hybridLog;
    }

    /**
     * Every log from the three public factories records its store directory's parent with the map
     * container. That parent is user/escaped(map) for entry logs and user/escaped(map_index) for
     * index logs.
     */
    private void addRootDirPathToMapContainer(MapContainer mapContainer, HybridLogImpl hybridLog) {
        File storeDirPath = ((LocalStorageDevice) hybridLog.getDevice()).getStoreDirPath();
        // the parent of the store directory, i.e. the per-user-name directory under the device directory
        String rootPath = storeDirPath.getParent();
        ((EnterpriseMapContainer) mapContainer).addToTieredStoreIMapDirPaths(rootPath);
    }

    @Override
    @Nonnull
    public HybridLog createGlobalIndexHybridLog(
            TieredStoreUser user,
            MapContainer mapContainer,
            IndexConfig indexConfig,
            String tag
    ) {
        TieredStoreConfig tieredStoreConfig = mapContainer.getMapConfig().getTieredStoreConfig();
        String mapName = mapContainer.getName();

        HybridLogImpl hybridLog = newGlobalIndexHybridLog(tieredStoreConfig, user, mapName, indexConfig, tag);

        addRootDirPathToMapContainer(mapContainer, hybridLog);

        return hybridLog;
    }

    @Override
    @Nonnull
    public HybridLog createPartitionedIndexHybridLog(
            TieredStoreUser user,
            MapContainer mapContainer,
            IndexConfig indexConfig,
            int partitionId,
            String tag
    ) {
        int partitionCount = node.getNodeEngine().getPartitionService().getPartitionCount();
        TieredStoreConfig tieredStoreConfig = mapContainer.getMapConfig().getTieredStoreConfig();
        HybridLogImpl hybridLog = newPartitionedIndexHybridLog(tieredStoreConfig, user, partitionCount, mapContainer,
                indexConfig, partitionId,
                tag);

        addRootDirPathToMapContainer(mapContainer, hybridLog);

        return hybridLog;
    }

    /**
     * Must precede every create call. It fixes the epoch mode, obtains the allocator, builds the
     * page pool from its tiered-store allocator, creates the global epoch only in global mode, and
     * registers this service as a metrics provider.
     */
    @Override
    public void init(NodeEngine nodeEngine, Properties properties) {
        forciblyUseGlobalEpoch = getMapServiceContext().isForciblyEnabledGlobalIndex();

        memoryAllocator = memoryAllocatorSupplier.get();
        assert memoryAllocator instanceof HazelcastMemoryManager;
        HazelcastMemoryManager memoryManager = (HazelcastMemoryManager) memoryAllocator;
        pagePool = new PagePool(memoryManager.getTieredStoreAllocator(), hybridLogPageSize, 1);
        if (forciblyUseGlobalEpoch) {
            globalEpoch = createEpoch();
        }

        ((NodeEngineImpl) nodeEngine).getMetricsRegistry().registerDynamicMetricsProvider(this);
    }

    /**
     * Epochs take their memory from the system allocator, not the tiered-store allocator. This
     * needs memoryAllocator, which is assigned in init or reset.
     */
    public Epoch createEpoch() {
        return new Epoch(EPOCH_MAX_THREADS_SUPPORTED, ((HazelcastMemoryManager) memoryAllocator).getSystemAllocator());
    }

    /**
     * Stats are given the device capacity in bytes and the configured partition count.
     */
    private CompactionStats createCompactionStats(DeviceConfig deviceConfig, CompactionManager compactionManager) {
        return new CompactionStats(compactionManager, deviceConfig.getCapacity().bytes(), partitionCount(), properties);
    }

    private CompactionManager createCompactionManager() {
        // pass the instance name to help identification. We run 1 CompactionManager per device
        return new CompactionManager(partitionCount(), properties, node.hazelcastInstance.getName());
    }

    /**
     * Reads the partition count property directly, while log ids and capacities use the partition
     * service's count.
     */
    private int partitionCount() {
        HazelcastProperties properties = node.getProperties();
        return properties.getInteger(ClusterProperty.PARTITION_COUNT);
    }

    /**
     * Obtains the allocator again and, in global mode, builds a new global epoch. It releases and
     * forgets every directory lock, so the next createDevice locks its directory again. Executors,
     * compaction managers and the page pool are kept.
     */
    @Override
    public void reset() {
        memoryAllocator = memoryAllocatorSupplier.get();
        assert memoryAllocator instanceof HazelcastMemoryManager;
        HazelcastMemoryManager memoryManager = (HazelcastMemoryManager) memoryAllocator;
        if (forciblyUseGlobalEpoch) {
            globalEpoch = new Epoch(EPOCH_MAX_THREADS_SUPPORTED, memoryManager.getSystemAllocator());
        }
        locksByDeviceDir.values().forEach(DirectoryLock::release);
        locksByDeviceDir.clear();
        metrics.clear();
    }

    private MapServiceContext getMapServiceContext() {
        MapService mapService = node.getNodeEngine().getService(MapService.SERVICE_NAME);
        return mapService.getMapServiceContext();
    }

    /**
     * Executors are shut down before compaction managers are terminated. The epoch and page pool
     * are closed, null checks covering an init that never ran. Locks are released before this
     * member's directories are deleted, so no data written by this member outlives shutdown.
     */
    @Override
    public void shutdown(boolean terminate) {
        deviceExecutors.values().forEach(DeviceOperationExecutor::shutdown);
        deviceExecutors.clear();
        deviceCompactionManagers.values().forEach(CompactionManager::terminate);
        deviceCompactionManagers.clear();
        deviceCompactionStats.clear();
        metrics.clear();
        if (globalEpoch != null) {
            assert forciblyUseGlobalEpoch;
            globalEpoch.close();
        }
        if (pagePool != null) {
            pagePool.close();
        }
        locksByDeviceDir.values().forEach(DirectoryLock::release);
        removeNodeUuidDirs();

        if (logger.isFineEnabled()) {
            logger.fine("Tiered store shutdown is completed");
        }
    }

    /**
     * Deletes baseDir/<thisUuid> for every local device config, including devices that never
     * created a log.
     */
    private void removeNodeUuidDirs() {
        String thisNodesUuid = node.getThisUuid().toString();

        Map<String, DeviceConfig> deviceConfigs = node.getConfig().getDeviceConfigs();
        for (DeviceConfig deviceConfig : deviceConfigs.values()) {
            if (deviceConfig instanceof LocalDeviceConfig) {
                String baseDir = ((LocalDeviceConfig) deviceConfig).getBaseDir().getAbsolutePath();
                IOUtil.deleteQuietly(Paths.get(baseDir, thisNodesUuid).toFile());
            }
        }
    }

    @Override
    public void provideDynamicMetrics(MetricDescriptor descriptor, MetricsCollectionContext context) {
        metrics.provideDynamicMetrics(descriptor, context, node);
    }

    public Node getNode() {
        return node;
    }

    public TieredStoreServiceImplMetrics getMetrics() {
        return metrics;
    }

    /**
     * @return total amount of tiered store memory provided by native memory that is currently committed
     * (not including pooled memory) in bytes
     */
    public long getEpochAndPagePoolNativeCommit() {
        return pagePool.nativeMemoryConsumptionBytes()
                + (globalEpoch != null
                ? globalEpoch.nativeMemoryConsumptionBytes()
                : 0);
    }
}

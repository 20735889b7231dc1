package com.hazelcast.internal.tstore.service.impl;

import com.hazelcast.config.LocalDeviceConfig;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.metrics.MetricDescriptor;
import com.hazelcast.internal.metrics.MetricsCollectionContext;
import com.hazelcast.internal.tstore.compaction.CompactionStats;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.service.TieredStoreService;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The figures of the tiered store service: per device, the capacity and how much of it the
 * segment files use, as the compaction figures of the device count them; per member, the native
 * memory of the shared epoch and page pool and the length of the live hybrid logs.
 * <p>
 * The live logs are the ones their owners report created and not yet disposed.
 */
public class TieredStoreServiceImplMetrics {

    private static final String DEVICE_PREFIX = "tstore.device";
    private static final String MEMBER_PREFIX = "tstore.member";
    private static final String DEVICE_DISCRIMINATOR = "device";

    private static final ILogger LOGGER = Logger.getLogger(TieredStoreServiceImplMetrics.class);

    /**
     * Keyed by device name; the first configuration registered for a name is the one reported.
     */
    private final ConcurrentMap<String, LocalDeviceConfig> deviceConfigs = new ConcurrentHashMap<>();
    /**
     * A concurrent set, because logs are added and removed by other threads while the figures are
     * read.
     */
    private final Set<HybridLogImpl> liveHybridLogs = ConcurrentHashMap.newKeySet();
    private final PerMemberMetrics perMemberMetrics = new PerMemberMetrics();

    /**
     * Adds the device to the reported ones; called for each log created on it.
     */
    void registerDevice(LocalDeviceConfig deviceConfig) {
        // Logs only when the device is first registered, not on each later log created on it.
        if (deviceConfigs.putIfAbsent(deviceConfig.getName(), deviceConfig) == null && LOGGER.isFineEnabled()) {
            LOGGER.fine("Reporting the metrics of device '" + deviceConfig.getName() + "'");
        }
    }

    /**
     * Counts the log in the figures of the member until {@link #onHybridLogDisposed(HybridLogImpl)}.
     */
    public void onHybridLogCreated(HybridLogImpl hybridLog) {
        // Adding a log twice counts it once, being a set.
        liveHybridLogs.add(hybridLog);
    }

    public void onHybridLogDisposed(HybridLogImpl hybridLog) {
        liveHybridLogs.remove(hybridLog);
    }

    /**
     * Forgets the devices and logs, as the service does when it is reset or shut down.
     */
    void clear() {
        deviceConfigs.clear();
        liveHybridLogs.clear();
    }

    public PerMemberMetrics getPerMemberMetrics() {
        return perMemberMetrics;
    }

    /**
     * Reports the figures of each device, tagged with the device name, and of the member.
     *
     * @param node the member, whose node engine holds the tiered store service
     */
    void provideDynamicMetrics(MetricDescriptor descriptor, MetricsCollectionContext context, Node node) {
        TieredStoreServiceImpl service = node.getNodeEngine().getService(TieredStoreService.SERVICE_NAME);
        ConcurrentMap<String, CompactionStats> deviceCompactionStats = service.getDeviceCompactionStats();
        // Devices only appear after a log was created on them, because registerDevice is called
        // then.
        for (LocalDeviceConfig deviceConfig : deviceConfigs.values()) {
            String deviceName = deviceConfig.getName();
            // The base descriptor is copied so that the prefix and device tag never leak into the
            // next device or into the member figures.
            MetricDescriptor deviceDescriptor = descriptor.copy()
                    .withPrefix(DEVICE_PREFIX)
                    .withDiscriminator(DEVICE_DISCRIMINATOR, deviceName);
            context.collect(deviceDescriptor, "capacity", deviceConfig.getCapacity().bytes());
            CompactionStats compactionStats = deviceCompactionStats.get(deviceName);
            // A device whose compaction figures do not exist yet reports its capacity only.
            if (compactionStats != null) {
                context.collect(deviceDescriptor, "usedBytes", compactionStats.getUsedDeviceCapacityInBytes());
                context.collect(deviceDescriptor, "segmentCount", compactionStats.getCurrentOnDeviceSegmentCount());
            }
        }

        // Copied from the base descriptor, so it carries no device tag.
        MetricDescriptor memberDescriptor = descriptor.copy().withPrefix(MEMBER_PREFIX);
        context.collect(memberDescriptor, "epochAndPagePoolNativeCommit", service.getEpochAndPagePoolNativeCommit());
        context.collect(memberDescriptor, "hlogCount", perMemberMetrics.getHlogCount());
        context.collect(memberDescriptor, "hlogLength", perMemberMetrics.getHlogLengthExposer());
    }

    /**
     * The figures of the member's live hybrid logs.
     */
    public final class PerMemberMetrics {

        private PerMemberMetrics() {
        }

        public int getHlogCount() {
            // Read while logs come and go, so this may differ from the length summed in the same
            // collection.
            return liveHybridLogs.size();
        }

        /**
         * @return the total length in bytes of the live logs: for each, from its first valid
         * address up to the last allocated one, in memory and on the device alike
         */
        public long getHlogLengthExposer() {
            long length = 0;
            for (HybridLogImpl hybridLog : liveHybridLogs) {
                // For example, a log whose first valid address is 1000 and last allocated is 5000
                // adds 4000 bytes.
                length += hybridLog.lastAllocatedAddress() - hybridLog.getFirstValidLogicalAddress();
            }
            return length;
        }
    }
}

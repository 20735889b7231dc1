/*
 * Tests TieredStoreServiceImpl by building members in-process, each with its own node, map service
 * context, memory manager and tiered store service over one temporary device directory. The
 * members let each test check one concern: the epochs, pools and device lock set up at init; where
 * hybrid logs land on disk; concurrent partition writers while the compaction manager works;
 * phone-home parameters; metrics; and cleanup of device directories on reset and shutdown. Several
 * tests start a second member with the same or a new UUID and then count or inspect the
 * directories left under the shared base directory.
 */
package com.hazelcast.internal.tstore.service.impl;

import com.hazelcast.cluster.impl.MemberImpl;
import com.hazelcast.config.BTreeIndexConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.IndexConfig;
import com.hazelcast.config.LocalDeviceConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MemoryTierConfig;
import com.hazelcast.config.NativeMemoryConfig;
import com.hazelcast.instance.impl.EnterpriseNodeExtension;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.EnterprisePhoneHome;
import com.hazelcast.internal.memory.impl.StandardMemoryManager;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;
import com.hazelcast.internal.serialization.impl.EnterpriseSerializationServiceImpl;
import com.hazelcast.internal.tstore.device.local.LocalStorageDevice;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.service.TieredStoreService;
import com.hazelcast.internal.tstore.service.TieredStoreUser;
import com.hazelcast.internal.util.DirectoryLock;
import com.hazelcast.license.domain.License;
import com.hazelcast.license.domain.LicenseVersion;
import com.hazelcast.map.impl.EnterpriseMapContainer;
import com.hazelcast.map.impl.EnterpriseMapServiceContext;
import com.hazelcast.map.impl.MapService;
import com.hazelcast.map.impl.recordstore.EnterpriseTieredRecordStore;
import com.hazelcast.memory.Capacity;
import com.hazelcast.memory.MemoryUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TieredStoreServiceImplTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards. Every Member of one test
     * uses it as the device base directory, so directory counts in a test include all of that
     * test's members.
     */
    @TempDir
    File dir;

    /**
     * A member with a local device "disk" and the tiered map "map", its services registered by
     * name as the start registers them.
     */
    public static final class Member {
        public final Config config;
        public final Node node;
        /**
         * The same memory manager backs the serialization service and, through the supplier given
         * at construction, the tiered store service. getUsedMemory on it therefore covers both.
         */
        public final StandardMemoryManager memoryManager = new StandardMemoryManager();
        public final EnterpriseSerializationService ess = new EnterpriseSerializationServiceImpl(memoryManager);
        public final EnterpriseMapServiceContext mapServiceContext;
        public final TieredStoreServiceImpl service;

        /**
         * The properties come as name and value pairs, so their count must be even; an odd count
         * throws ArrayIndexOutOfBoundsException when the last value is read. They are applied
         * after the defaults below, so they can override the partition count or the log file size.
         */
        public Member(File dir, UUID uuid, String... properties) {
            // The 7 partitions and 1 MB log files drive the page counts worked out in
            // hybridLogsAreCreatedInTheirDirectories.
            config = new Config()
                    .setProperty("hazelcast.partition.count", "7")
                    .setProperty("hazelcast.tiered.store.log.file.size.in.mb", "1")
                    .setNativeMemoryConfig(new NativeMemoryConfig().setEnabled(true))
                    .addDeviceConfig(new LocalDeviceConfig().setName("disk/1").setBaseDir(dir));
            for (int i = 0; i < properties.length; i += 2) {
                config.setProperty(properties[i], properties[i + 1]);
            }
            // "map" has a 28 MB memory tier plus a disk tier on "disk/1". "memory-only" below has
            // no disk tier, and createHybridLog rejects it with IllegalArgumentException.
            MapConfig mapConfig = new MapConfig("map");
            mapConfig.getTieredStoreConfig().setEnabled(true)
                    .setMemoryTierConfig(new MemoryTierConfig().setCapacity(Capacity.of(28, MemoryUnit.MEGABYTES)))
                    .getDiskTierConfig().setEnabled(true).setDeviceName("disk/1");
            config.addMapConfig(mapConfig);
            MapConfig offDisk = new MapConfig("memory-only");
            offDisk.getTieredStoreConfig().setEnabled(true)
                    .setMemoryTierConfig(new MemoryTierConfig().setCapacity(Capacity.of(28, MemoryUnit.MEGABYTES)));
            config.addMapConfig(offDisk);
            node = new Node("member", config, uuid, new License(false, LicenseVersion.V5, 1, 2));
            mapServiceContext = new EnterpriseMapServiceContext(node, ess);
            // The map service is registered before the tiered store service is built. init runs
            // last, after both services can be found by name on the node engine.
            node.getNodeEngine().registerService(MapService.SERVICE_NAME, new MapService(mapServiceContext));
            service = new TieredStoreServiceImpl(node, () -> memoryManager);
            node.getNodeEngine().registerService(TieredStoreService.SERVICE_NAME, service);
            service.init(node.getNodeEngine(), config.getProperties());
        }

        /**
         * With 7 partitions, partition ids 0 to 6 are valid here. The cast holds only because
         * "map" is tiered-store enabled.
         */
        public EnterpriseTieredRecordStore store(int partitionId) {
            return (EnterpriseTieredRecordStore) mapServiceContext.getPartitionContainer(partitionId).getRecordStore("map");
        }

        /**
         * The device name "disk/1" appears with its slash percent-encoded as %2F, so the device is
         * one directory under the member's UUID directory.
         */
        File deviceDir() {
            return new File(dir(), node.getThisUuid() + "/disk%2F1");
        }

        private File dir() {
            return ((LocalDeviceConfig) config.getDeviceConfig("disk/1")).getBaseDir();
        }

        /**
         * The map service context is shut down before the tiered store service, as in the tests
         * that do these steps by hand.
         */
        public void shutdown() {
            mapServiceContext.shutdown();
            service.shutdown(false);
        }
    }

    @Test
    void initCreatesPoolsAndEpochsAndLocksTheDeviceDirectory() {
        Member member = new Member(dir, UUID.randomUUID());
        assertThrows(AssertionError.class, member.service::globalEpoch);
        assertTrue(member.service.getEpochAndPagePoolNativeCommit() > 0);
        assertTrue(member.node.getNodeEngine().getMetricsRegistry().collect().containsKey("[metric=tstore.member.hlogCount]"));
        member.store(0).put("k", "v");
        assertTrue(member.deviceDir().isDirectory());
        assertTrue(new File(member.deviceDir(), "lock").exists());
        // reset and the map context shutdown leave the service itself running. Its shutdown waits
        // until the second member with the same UUID is done, so both members share one UUID
        // directory and the base directory holds exactly one entry.
        member.service.reset();
        member.mapServiceContext.shutdown();

        // a member started again with the same UUID reuses its directory
        Member again = new Member(dir, member.node.getThisUuid());
        again.store(1).put("k", "v");
        assertEquals(1, dir.list().length);
        again.shutdown();
        member.service.shutdown(false);

        // Forcing the global index on makes init create a global epoch, so globalEpoch returns a
        // value.
        Member global = new Member(dir, UUID.randomUUID(), "hazelcast.tiered.store.global.index.forcibly.enabled", "true");
        assertNotNull(global.service.globalEpoch());
        global.shutdown();

        // This config has no native memory and no device, yet enables the tiered store on map "m".
        // The service constructor rejects it with IllegalArgumentException.
        Config invalid = new Config().addMapConfig(new MapConfig("m"));
        invalid.getMapConfig("m").getTieredStoreConfig().setEnabled(true);
        Node node = new Node("invalid", invalid, UUID.randomUUID(), new License(false, LicenseVersion.V5, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new TieredStoreServiceImpl(node, StandardMemoryManager::new));
    }

    @Test
    void hybridLogsAreCreatedInTheirDirectories() {
        Member member = new Member(dir, UUID.randomUUID());
        EnterpriseMapContainer container = member.mapServiceContext.getMapContainer("map");
        // The map log for partition 3 lives at map/map/p3 under the device directory.
        HybridLogImpl log = (HybridLogImpl) member.service.createHybridLog(TieredStoreUser.MAP, container, 3);
        assertEquals(new File(member.deviceDir(), "map/map/p3"), ((LocalStorageDevice) log.getDevice()).getStoreDirPath());
        // 28 MB, half for the logs, over 7 partitions: 2 MB a log, of 1 MB pages
        assertEquals(1, log.getReadonlyPageCount());
        assertEquals(1, log.getMutablePageCount());

        IndexConfig index = new IndexConfig().setName("idx").setBTreeIndexConfig(new BTreeIndexConfig()
                .setMemoryTierConfig(new MemoryTierConfig().setCapacity(Capacity.of(28, MemoryUnit.MEGABYTES))));
        // A partitioned index log takes the index name and the suffix "t" joined by an underscore,
        // with the partition directory under it: "idx_t/p2".
        HybridLogImpl partitioned = (HybridLogImpl) member.service.createPartitionedIndexHybridLog(TieredStoreUser.MAP,
                container, index, 2, "t");
        assertTrue(partitioned.getId().endsWith("idx_t" + File.separator + "p2"));
        partitioned.dispose();
        log.dispose();

        assertThrows(IllegalArgumentException.class, () -> member.service.createHybridLog(TieredStoreUser.MAP,
                member.mapServiceContext.getMapContainer("memory-only"), 0));
        member.shutdown();

        // A global index log needs a member with the global index forced on. It shares the
        // service's global epoch and sits in a directory named from the map, index and suffix
        // rather than a partition.
        Member global = new Member(dir, UUID.randomUUID(), "hazelcast.tiered.store.global.index.forcibly.enabled", "true");
        HybridLogImpl globalLog = (HybridLogImpl) global.service.createGlobalIndexHybridLog(TieredStoreUser.MAP,
                global.mapServiceContext.getMapContainer("map"), index, "g");
        assertSame(global.service.globalEpoch(), globalLog.getEpoch());
        assertTrue(new File(global.deviceDir(), "map/map_idx_g/idx_g").isDirectory());
        globalLog.dispose();
        global.shutdown();
    }

    /**
     * Each partition's writer runs while the compaction manager moves its records and deletes its
     * segments: a segment must not go while a writer may still read an address in it.
     */
    @Test
    void partitionWritersRunAgainstTheCompactionManager() throws Exception {
        // The partition compactor is off, so only the compaction manager can reclaim segments. The
        // capacity drops to 16 MB on the config after the member is built and before any store is
        // fetched.
        Member member = new Member(dir, UUID.randomUUID(), "hazelcast.tiered.store.partition.compactor.enabled", "false");
        member.config.getMapConfig("map").getTieredStoreConfig().getMemoryTierConfig()
                .setCapacity(Capacity.of(16, MemoryUnit.MEGABYTES));
        int partitions = 7;
        int keys = 1500;
        List<Callable<Void>> writers = new ArrayList<>();
        for (int p = 0; p < partitions; p++) {
            // Each partition's store is fetched on the test thread, and each writer then uses only
            // its own store.
            EnterpriseTieredRecordStore store = member.store(p);
            writers.add(() -> {
                // Five rounds rewrite all 1500 keys, so round 4's values ("4-…") are the ones
                // left. Each value of over 1000 chars makes the logs grow onto disk.
                for (int round = 0; round < 5; round++) {
                    for (int i = 0; i < keys; i++) {
                        store.put(i, round + "-" + i + "x".repeat(1000));
                    }
                }
                // Removing keys 0, 10, …, 1490 takes 150 keys, so size ends at 1500 − 150 = 1350.
                for (int i = 0; i < keys; i += 10) {
                    assertEquals("4-" + i + "x".repeat(1000), store.remove(i));
                }
                for (int read = 0; read < 3; read++) {
                    for (int i = 0; i < keys; i++) {
                        assertEquals(i % 10 == 0 ? null : "4-" + i + "x".repeat(1000), store.get(i), "key " + i);
                    }
                }
                assertEquals(keys - keys / 10, store.size());
                return null;
            });
        }
        // There is one thread per partition, so all seven writers run at once. invokeAll waits for
        // all of them, and get rethrows a writer's assertion failure as an ExecutionException,
        // which fails the test.
        ExecutorService threads = Executors.newFixedThreadPool(partitions);
        try {
            for (Future<Void> writer : threads.invokeAll(writers)) {
                writer.get();
            }
        } finally {
            threads.shutdown();
        }
        // After the writes, the member-wide hybrid log length reported by the metrics must be
        // positive.
        assertTrue(member.service.getMetrics().getPerMemberMetrics().getHlogLengthExposer() > 0);
        member.shutdown();
    }

    @Test
    void phoneHomeSendsTheTieredStoreFigures() {
        Member member = new Member(dir, UUID.randomUUID());
        // The put makes the store and its log exist before the phone-home parameters are built.
        member.store(0).put("k", "v");
        EnterpriseNodeExtension extension = (EnterpriseNodeExtension) member.node.getNodeExtension();
        // 95% of the 1 GB allowed: the 90% limit is the highest one passed
        extension.getLicenseMemoryChecker().checkHdMemoryUsage(MemoryUnit.MEGABYTES.toBytes(973));
        // Tiered-store usage of 3 GB is recorded, and the test expects it to come back as the
        // reported maximum with 100 as the percentage.
        extension.getLicenseMemoryChecker().checkTsMemoryUsage(MemoryUnit.GIGABYTES.toBytes(3));

        Map<String, String> parameters = new EnterprisePhoneHome(member.node).createParameters().getParameters();
        assertEquals("true", parameters.get("e"));
        assertEquals("", parameters.get("l"));
        assertEquals("false", parameters.get("oem"));
        assertEquals("0", parameters.get("hdgb"));
        assertEquals("V5", parameters.get("lkv"));
        assertEquals("2", parameters.get("tsl"));
        assertEquals("90", parameters.get("hdp"));
        assertEquals("100", parameters.get("tsp"));
        assertEquals(String.valueOf(MemoryUnit.GIGABYTES.toBytes(3)), parameters.get("tsmax"));

        // behind an older member, this one is not the master and leaves out the cluster-wide figures
        MemberImpl self = (MemberImpl) member.node.getClusterService().getMembers().iterator().next();
        // The member is removed and added again behind a new older member, so it is no longer
        // first in the member list.
        member.node.getClusterService().removeMember(self);
        member.node.getClusterService().addMember(new MemberImpl(UUID.randomUUID(), false));
        member.node.getClusterService().addMember(self);
        parameters = new EnterprisePhoneHome(member.node).createParameters().getParameters();
        assertEquals("90", parameters.get("hdp"));
        assertFalse(parameters.containsKey("tsmax"));
        assertFalse(parameters.containsKey("tsp"));
        // The per-member figure still sent must equal the hlog length metric and be positive after
        // the earlier put.
        assertEquals(String.valueOf(member.service.getMetrics().getPerMemberMetrics().getHlogLengthExposer()),
                parameters.get("tsh"));
        assertTrue(Long.parseLong(parameters.get("tsh")) > 0);
        member.shutdown();
    }

    @Test
    void metricsMoveWithTheData() {
        Member member = new Member(dir, UUID.randomUUID());
        // The registry is sampled before any put, so the hlog length comparison shows growth
        // caused only by the writes below.
        Map<String, Long> before = member.node.getNodeEngine().getMetricsRegistry().collect();
        EnterpriseTieredRecordStore store = member.store(0);
        // 3000 values of 1000 chars are written, enough for the device to report used bytes above
        // zero.
        for (int i = 0; i < 3000; i++) {
            store.put(i, "x".repeat(1000));
        }
        Map<String, Long> after = member.node.getNodeEngine().getMetricsRegistry().collect();
        assertTrue(after.get("[metric=tstore.member.hlogLength]") > before.get("[metric=tstore.member.hlogLength]"));
        assertTrue(after.get("[device=disk/1,metric=tstore.device.usedBytes]") > 0);
        assertTrue(member.service.getEpochAndPagePoolNativeCommit() > 0);
        member.shutdown();
    }

    @Test
    void unexpectedDirectoriesResetAndShutdown() {
        // A directory named like a member UUID but owned by no member stands for a foreign device
        // directory.
        File foreign = new File(dir, UUID.randomUUID().toString());
        assertTrue(foreign.mkdirs());
        // With the removal property false, the unexpected directory is only logged and survives.
        // The default member below deletes it.
        Member logging = new Member(dir, UUID.randomUUID(), "hazelcast.tiered.store.remove.unexpected.device.dirs.on.member.start", "false");
        logging.service.removeOrLogUnexpectedDeviceDirsOnMemberStart();
        assertTrue(foreign.exists());
        logging.shutdown();

        Member member = new Member(dir, UUID.randomUUID());
        member.service.removeOrLogUnexpectedDeviceDirsOnMemberStart();
        assertFalse(foreign.exists());
        member.store(0).put("k", "v");
        member.service.reset();
        // the released lock can be taken again
        DirectoryLock.lockForDirectory(member.deviceDir(), member.node.getLogger("test")).release();

        // Shutting down with false removes the member's UUID directory, and all native memory it
        // took is released to zero.
        member.mapServiceContext.shutdown();
        member.service.shutdown(false);
        assertFalse(new File(dir, member.node.getThisUuid().toString()).exists());
        assertEquals(0, member.memoryManager.getUsedMemory());
    }

    @Test
    void startPrintsTheValuesBackAfterTheyWentToDisk() {
        // System.out is swapped for a buffer and restored in finally, so a failing example cannot
        // leave the test runner's output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // The arguments are the base directory followed by key=value pairs. The test expects
            // both values to be read back, alpha to be removed, only beta to remain, and metrics
            // to be printed.
            TieredStoreExample.main(new String[]{dir.getPath(), "alpha=1", "beta=2"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // Each assertion passes the whole printed text as its message, so a failure shows what the
        // example printed.
        assertTrue(text.contains("get alpha = 1"), text);
        assertTrue(text.contains("get beta = 2"), text);
        assertTrue(text.contains("remove alpha = 1"), text);
        assertTrue(text.contains("keys = [beta]"), text);
        assertTrue(text.contains("tsh="), text);
        assertTrue(text.contains("tstore.device.usedBytes"), text);
    }
}

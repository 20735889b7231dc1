/*
 * Runs one member in-process that writes a tiered map to a local disk device and prints what it
 * reads back. main builds the config and wires the node, serialization service, map service and
 * tiered store service. It initialises the tiered store service before fetching the record store
 * of partition 0, which is the only partition used. On that store it puts the pairs, overwrites
 * fillers twice, reads, removes, lists keys, runs custom steps and prints segment files,
 * phone-home parameters and metrics.
 */
package com.hazelcast.internal.tstore.service.impl;

import com.hazelcast.config.Config;
import com.hazelcast.config.LocalDeviceConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MemoryTierConfig;
import com.hazelcast.config.NativeMemoryConfig;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.EnterprisePhoneHome;
import com.hazelcast.internal.iteration.IterationPointer;
import com.hazelcast.internal.memory.impl.StandardMemoryManager;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;
import com.hazelcast.internal.serialization.impl.EnterpriseSerializationServiceImpl;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.internal.tstore.service.TieredStoreService;
import com.hazelcast.license.domain.License;
import com.hazelcast.license.domain.LicenseVersion;
import com.hazelcast.map.impl.EnterpriseMapServiceContext;
import com.hazelcast.map.impl.MapService;
import com.hazelcast.map.impl.iterator.MapKeysWithCursor;
import com.hazelcast.map.impl.recordstore.EnterpriseTieredRecordStore;
import com.hazelcast.memory.Capacity;
import com.hazelcast.memory.MemoryUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Plays the part of the member that loads the tiered store: builds a member with a local device
 * under the directory given first on the command line and one tiered map, starts the tiered store
 * service, and stores the given key=value pairs in one partition of the map.
 * <p>
 * Usage: {@code TieredStoreExample <dir> key=value...}
 */
public final class TieredStoreExample {

    private static final String MAP = "example";
    /**
     * The number of filler keys per round. Each filler value is 1000 'x' characters plus the round
     * digit, so one round writes about four million characters against the 16 MB memory tier.
     */
    private static final int FILLERS = 4000;

    private TieredStoreExample() {
    }

    public static void main(String[] args) {
        // args[0] must be present. Each later argument is split at its first '=' only, so "a=b=c"
        // stores key "a" with value "b=c", and an argument without '=' gives a one-element array
        // that fails at pair[1].
        File dir = new File(args[0]);
        List<String[]> pairs = new ArrayList<>();
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            pairs.add(arg.split("=", 2));
        }

        // The device is named "disk", and the disk tier below picks it by that name.
        Config config = new Config()
                .setProperty("hazelcast.partition.count", "7")
                .setProperty("hazelcast.tiered.store.log.file.size.in.mb", "1")
                .setNativeMemoryConfig(new NativeMemoryConfig().setEnabled(true))
                .addDeviceConfig(new LocalDeviceConfig().setName("disk").setBaseDir(dir));
        MapConfig mapConfig = new MapConfig(MAP);
        mapConfig.getTieredStoreConfig().setEnabled(true)
                .setMemoryTierConfig(new MemoryTierConfig().setCapacity(Capacity.of(16, MemoryUnit.MEGABYTES)))
                .getDiskTierConfig().setEnabled(true).setDeviceName("disk");
        config.addMapConfig(mapConfig);

        Node node = new Node("example", config, UUID.randomUUID(), new License(false, LicenseVersion.V5, 0, 0));
        StandardMemoryManager memoryManager = new StandardMemoryManager();
        EnterpriseSerializationService ess = new EnterpriseSerializationServiceImpl(memoryManager);
        EnterpriseMapServiceContext mapServiceContext = new EnterpriseMapServiceContext(node, ess);
        node.getNodeEngine().registerService(MapService.SERVICE_NAME, new MapService(mapServiceContext));
        // The supplier gives the tiered store service the same memory manager that the
        // serialization service allocates from.
        TieredStoreServiceImpl service = new TieredStoreServiceImpl(node, () -> memoryManager);
        node.getNodeEngine().registerService(TieredStoreService.SERVICE_NAME, service);
        service.init(node.getNodeEngine(), config.getProperties());
        service.removeOrLogUnexpectedDeviceDirsOnMemberStart();

        // Every put, get and key fetch below goes to this one record store, whatever the key
        // hashes to.
        EnterpriseTieredRecordStore store =
                (EnterpriseTieredRecordStore) mapServiceContext.getPartitionContainer(0).getRecordStore(MAP);
        for (String[] pair : pairs) {
            store.put(pair[0], pair[1]);
        }
        // fillers push the first entries out of memory; writing them twice leaves garbage on disk
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < FILLERS; i++) {
                store.put("filler-" + i, "x".repeat(1000) + round);
            }
        }
        for (String[] pair : pairs) {
            System.out.println("get " + pair[0] + " = " + store.get(pair[0]));
        }
        // At least one pair is required here; the first key is removed, and the later gets skip
        // it.
        String removed = pairs.get(0)[0];
        System.out.println("remove " + removed + " = " + store.remove(removed));
        System.out.println("size = " + store.size());
        TreeSet<Object> keys = new TreeSet<>();
        // Each fetch returns up to 1000 serialized keys and new pointers, which are passed back
        // until Index.isMoreToVisit reports nothing left; the TreeSet sorts the keys and drops
        // repeats.
        IterationPointer[] pointers = {new IterationPointer(Integer.MAX_VALUE, -1)};
        do {
            MapKeysWithCursor batch = store.fetchKeys(pointers, 1000);
            batch.getBatch().forEach(key -> keys.add(ess.toObject(key)));
            pointers = batch.getIterationPointers();
        } while (Index.isMoreToVisit(pointers));
        keys.removeIf(key -> key.toString().startsWith("filler-"));
        System.out.println("keys = " + keys + " and " + FILLERS + " fillers");

        // The directory of partition 0 for the map, under this member's UUID and the device name.
        File storeDir = new File(dir, node.getThisUuid() + "/disk/map/" + MAP + "/p0");
        System.out.println("segments before compaction = " + segments(storeDir));
        // The segment lists printed around this loop show which files the custom steps leave.
        for (int i = 0; i < 1000; i++) {
            store.runCustomSteps();
        }
        System.out.println("segments after compaction  = " + segments(storeDir));
        for (String[] pair : pairs.subList(1, pairs.size())) {
            System.out.println("get " + pair[0] + " = " + store.get(pair[0]));
        }

        System.out.println("phone home = " + new EnterprisePhoneHome(node).createParameters().getParameters());
        node.getNodeEngine().getMetricsRegistry().collect().forEach((name, value) -> System.out.println(name + " = " + value));

        mapServiceContext.shutdown();
        service.shutdown(false);
    }

    /**
     * list() returns null when the path is not a readable directory, which becomes an empty list;
     * sort(null) uses natural String order.
     */
    private static List<String> segments(File storeDir) {
        String[] names = storeDir.list();
        List<String> segments = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        segments.sort(null);
        return segments;
    }
}

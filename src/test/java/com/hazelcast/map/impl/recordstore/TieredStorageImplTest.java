/*
 * Tests TieredStorageImpl for partition 0 of a map named "map", backed by a HybridLogFixture that
 * supplies the log, epoch, device and compaction manager. start builds a record factory over a
 * stub map service context and a record processor that reads through the fixture's log. The
 * helpers wrap every storage call in beforeOperation and afterOperation, as a record store
 * operation does. The tests cover counts and memory figures, in-place and moved updates, reads of
 * records evicted to the device, iterators and cursors, clear and destroy, segment compaction by
 * both the partition step and the compaction manager, and failures for oversized records and a
 * disposed log.
 */
package com.hazelcast.map.impl.recordstore;

import com.hazelcast.config.Config;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.hidensity.HiDensityStorageInfo;
import com.hazelcast.internal.hidensity.impl.TieredStoreRecordProcessor;
import com.hazelcast.internal.iteration.IterationPointer;
import com.hazelcast.internal.memory.impl.StandardMemoryManager;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.DataType;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;
import com.hazelcast.internal.serialization.impl.EnterpriseSerializationServiceImpl;
import com.hazelcast.internal.tstore.HybridLogFixture;
import com.hazelcast.internal.tstore.TStoreException;
import com.hazelcast.internal.tstore.compaction.CompactionManager;
import com.hazelcast.internal.tstore.device.DeviceException;
import com.hazelcast.internal.tstore.index.Index;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.internal.tstore.service.TieredStoreUser;
import com.hazelcast.license.domain.License;
import com.hazelcast.license.domain.LicenseVersion;
import com.hazelcast.map.impl.EnterpriseMapContainer;
import com.hazelcast.map.impl.MapContainer;
import com.hazelcast.map.impl.MapServiceContext;
import com.hazelcast.map.impl.PartitionContainer;
import com.hazelcast.map.impl.TieredStoreMapEntryCostEstimator;
import com.hazelcast.map.impl.iterator.MapEntriesWithCursor;
import com.hazelcast.map.impl.iterator.MapKeysWithCursor;
import com.hazelcast.map.impl.operation.steps.engine.Step;
import com.hazelcast.map.impl.record.Record;
import com.hazelcast.map.impl.record.TieredStoreRecord;
import com.hazelcast.map.impl.record.TieredStoreRecordAccessor;
import com.hazelcast.map.impl.record.TieredStoreRecordFactory;
import com.hazelcast.spi.impl.NodeEngine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.hazelcast.internal.tstore.HybridLogFixture.SEGMENT_SIZE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TieredStorageImplTest {

    /**
     * Each 2000-char value makes a few thousand records enough to push the log's oldest pages out
     * of memory.
     */
    private static final String FILLER = "v".repeat(2000);

    @TempDir
    File dir;

    private HybridLogFixture fixture;
    private EnterpriseSerializationService ess;
    private TieredStoreRecordFactory factory;
    private HiDensityStorageInfo storageInfo;
    private TieredStorageImpl storage;

    /**
     * The fields are rebuilt on each start, so each test gets a new log, storage and set of
     * counters.
     */
    private void start(Properties props) {
        fixture = new HybridLogFixture(dir, Long.MAX_VALUE, props);
        StandardMemoryManager memoryManager = new StandardMemoryManager();
        ess = new EnterpriseSerializationServiceImpl(memoryManager);
        TieredStoreRecordProcessor processor = new TieredStoreRecordProcessor(ess, new TieredStoreRecordAccessor(fixture.log));
        Node node = new Node("test", new Config(), UUID.randomUUID(), new License(false, LicenseVersion.V5, 0, 0));
        // The stub context supplies only the node engine and reports the global index as off. Its
        // other methods throw UnsupportedOperationException, so any path that needs them fails
        // loudly.
        factory = new TieredStoreRecordFactory(new EnterpriseMapContainer("map", node.getConfig(), new MapServiceContext() {
            @Override
            public NodeEngine getNodeEngine() {
                return node.getNodeEngine();
            }

            @Override
            public PartitionContainer getPartitionContainer(int partitionId) {
                throw new UnsupportedOperationException();
            }

            @Override
            public MapContainer getMapContainer(String mapName) {
                throw new UnsupportedOperationException();
            }

            @Override
            public RecordStore createRecordStore(MapContainer mapContainer, int partitionId) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isForciblyEnabledGlobalIndex() {
                return false;
            }
        }), processor);
        storageInfo = new HiDensityStorageInfo();
        // The supplier reads fixture.compactionManager each time it is called rather than once.
        Supplier<CompactionManager> manager = () -> fixture.compactionManager;
        storage = new TieredStorageImpl(new TStoreUserId(TieredStoreUser.MAP, "map"), 0, factory, fixture.epoch,
                memoryManager, true, storageInfo, manager, fixture.properties);
    }

    private void start() {
        start(new Properties());
    }

    @AfterEach
    void tearDown() {
        // fixture is null only when a test never called start.
        if (fixture != null) {
            fixture.close();
        }
    }

    private Data key(Object key) {
        // Keys are serialized as heap data, so each key's hash64 is available for index locking.
        return ess.toData(key, DataType.HEAP);
    }

    private Object value(TieredStoreRecord record) {
        return ess.toObject(record.getValue());
    }

    /**
     * Puts as the host's record store does, inside an operation: a new key gets a new record from
     * the factory, pinned while it is put; an existing key, locked, has its value updated.
     */
    private void put(Object key, Object value) {
        storage.beforeOperation();
        try {
            Data dataKey = key(key);
            // A null lookup means the key is new; otherwise the existing record is updated where
            // it stands.
            TieredStoreRecord existing = storage.get(dataKey);
            if (existing == null) {
                TieredStoreRecord record = factory.newRecord(dataKey, value);
                storage.put(dataKey, record);
                record.unpin();
            } else {
                // The lock result is not checked here. updateRecordValue is called only after the
                // key's index slot has been locked for the current thread's epoch index.
                storage.getIndex().tryLock(fixture.epoch.getCurrentThreadIndex(), dataKey.hash64());
                storage.updateRecordValue(dataKey, existing, value);
            }
        } finally {
            storage.afterOperation();
        }
    }

    private Object get(Object key) {
        storage.beforeOperation();
        try {
            TieredStoreRecord record = storage.get(key(key));
            // The value is deserialized before afterOperation ends the operation.
            return record == null ? null : value(record);
        } finally {
            storage.afterOperation();
        }
    }

    /**
     * This wraps any storage call in one operation, for calls whose result the tests inspect
     * directly.
     */
    private <T> T inOperation(Supplier<T> operation) {
        storage.beforeOperation();
        try {
            return operation.get();
        } finally {
            storage.afterOperation();
        }
    }

    @Test
    void putGetContainsAndSize() {
        start();
        assertTrue(storage.isEmpty());
        for (int i = 0; i < 100; i++) {
            put("key-" + i, i);
        }
        assertEquals(100, storage.size());
        assertFalse(storage.isEmpty());
        assertEquals(42, get("key-42"));
        assertNull(get("missing"));
        assertTrue(inOperation(() -> storage.containsKey(key("key-7"))));
        assertFalse(inOperation(() -> storage.containsKey(key("missing"))));
        // The storage info entry count follows each put, 100 here.
        assertEquals(100, storageInfo.getEntryCount());
    }

    @Test
    void updatesAndRemovesFollowTheCounters() {
        start();
        put("a", "one");
        put("b", "two");
        TieredStoreMapEntryCostEstimator estimator = (TieredStoreMapEntryCostEstimator) storage.getEntryCostEstimator();
        // After each change, the cost estimator and the storage info must report the same used
        // memory.
        assertEquals(storageInfo.getUsedMemory(), estimator.getEstimate());

        storage.beforeOperation();
        try {
            Data key = key("a");
            TieredStoreRecord record = storage.get(key);
            assertTrue(storage.getIndex().tryLock(fixture.epoch.getCurrentThreadIndex(), key.hash64()) >= 0);
            // the same size fits in place
            TieredStoreRecord inPlace = storage.updateRecordValue(key, record, "uno");
            assertEquals(record.getLogicalAddress(), inPlace.getLogicalAddress());
            // a bigger value needs a new record
            TieredStoreRecord moved = storage.updateRecordValue(key, inPlace, "a much longer value than before");
            assertTrue(moved.getLogicalAddress() > record.getLogicalAddress());
        } finally {
            storage.afterOperation();
        }
        assertEquals("a much longer value than before", get("a"));
        assertEquals("a much longer value than before", ess.toObject(inOperation(() -> storage.getSafe(key("a"))).getValue()));
        assertEquals("a much longer value than before",
                ess.toObject(inOperation(() -> storage.getNoCaching(key("a"))).getRecord().getValue()));
        assertEquals(storageInfo.getUsedMemory(), estimator.getEstimate());

        storage.beforeOperation();
        try {
            // Both removeRecord forms are used: one takes the record, and one takes the address
            // and size from getNoCaching.
            storage.removeRecord(key("a"), storage.get(key("a")));
            TieredStorageImpl.RecordInfo info = storage.getNoCaching(key("b"));
            storage.removeRecord(key("b"), info.getLogicalAddress(), info.getSize());
        } finally {
            storage.afterOperation();
        }
        assertNull(get("a"));
        assertNull(get("b"));
        assertEquals(0, storage.size());
        assertEquals(0, storageInfo.getEntryCount());
        // With both keys gone, the entry count, used memory and estimate all return to zero.
        assertEquals(0, storageInfo.getUsedMemory());
        assertEquals(0, estimator.getEstimate());
    }

    @Test
    void evictedEntriesAreStillFound() {
        start();
        int count = 2000;
        for (int i = 0; i < count; i++) {
            put(i, FILLER + i);
        }
        // The address of key 0, the first record written, is the one expected to leave memory.
        long first = inOperation(() -> storage.getNoCaching(key(0)).getLogicalAddress());
        // Refreshing the fixture thread's epoch lets the log finish moving pages out of memory, so
        // the first address is no longer in memory.
        fixture.epoch.refresh(fixture.threadIndex);
        assertFalse(fixture.log.isInMemory(first));

        // Reads through getNoCaching, getSafe, containsKey and get must all reach records on the
        // device.
        assertEquals(FILLER + 3, ess.toObject(inOperation(() -> storage.getNoCaching(key(3))).getRecord().getValue()));
        assertEquals(FILLER + 4, ess.toObject(inOperation(() -> storage.getSafe(key(4))).getValue()));
        assertTrue(inOperation(() -> storage.containsKey(key(5))));
        // This samples keys 0, 97, …, 1940, which is 21 keys spread across the on-device and
        // in-memory parts of the log.
        for (int i = 0; i < count; i += 97) {
            assertEquals(FILLER + i, get(i));
        }
        assertEquals(count, storage.size());
    }

    @Test
    void iteratorsAndCursorsSeeEveryEntryOnce() {
        start();
        int count = 1200;
        Map<Object, Object> expected = new HashMap<>();
        for (int i = 0; i < count; i++) {
            put(i, FILLER + i);
            expected.put(i, FILLER + i);
        }

        Map<Object, Object> seen = new HashMap<>();
        storage.beforeOperation();
        try {
            // Each iterator runs inside one operation. seen.put returning null proves that no key
            // comes back twice.
            for (Iterator<Map.Entry<Data, TieredStoreRecord>> it = storage.mutationTolerantIterator(); it.hasNext(); ) {
                Map.Entry<Data, TieredStoreRecord> entry = it.next();
                assertNull(seen.put(ess.toObject(entry.getKey()), value(entry.getValue())));
            }
        } finally {
            storage.afterOperation();
        }
        assertEquals(expected, seen);

        seen.clear();
        storage.beforeOperation();
        try {
            for (Iterator<Map.Entry<Data, Record<Data>>> it = storage.mapEntryNoCachingIterator(); it.hasNext(); ) {
                Map.Entry<Data, Record<Data>> entry = it.next();
                assertNull(seen.put(ess.toObject(entry.getKey()), ess.toObject(entry.getValue().getValue())));
            }
        } finally {
            storage.afterOperation();
        }
        assertEquals(expected, seen);

        List<Object> keys = new ArrayList<>();
        // The first pointer, Integer.MAX_VALUE with −1, is the cursor every scan here starts from.
        IterationPointer[] cursor = {new IterationPointer(Integer.MAX_VALUE, -1)};
        do {
            // The cursor is copied into an effectively final variable so the lambda can use it.
            IterationPointer[] from = cursor;
            MapKeysWithCursor batch = inOperation(() -> storage.fetchKeys(from, 100));
            batch.getBatch().forEach(k -> keys.add(ess.toObject(k)));
            cursor = batch.getIterationPointers();
        } while (Index.isMoreToVisit(cursor));
        assertEquals(count, keys.size());
        assertEquals(expected.keySet(), new HashSet<>(keys));

        seen.clear();
        cursor = new IterationPointer[]{new IterationPointer(Integer.MAX_VALUE, -1)};
        int batches = 0;
        do {
            IterationPointer[] from = cursor;
            MapEntriesWithCursor batch = inOperation(() -> storage.fetchEntries(from, 250));
            batch.getBatch().forEach(e -> assertNull(seen.put(ess.toObject(e.getKey()), ess.toObject(e.getValue()))));
            cursor = batch.getIterationPointers();
            batches++;
        } while (Index.isMoreToVisit(cursor));
        assertEquals(expected, seen);
        // 1200 entries in batches of 250 need at least 5 batches (1200 / 250 = 4.8).
        assertTrue(batches >= 5);
    }

    @Test
    void clearAndDestroy() {
        start();
        for (int i = 0; i < 50; i++) {
            put(i, "value" + i);
        }
        // clear drops all entries and zeroes the entry count and used memory, while the log stays
        // usable for the next put.
        storage.clear(false);
        assertEquals(0, storage.size());
        assertEquals(0, storageInfo.getEntryCount());
        assertEquals(0, storageInfo.getUsedMemory());
        assertNull(get(1));

        put("again", "value");
        // destroy removes the store directory, and the log then refuses allocations with
        // IllegalStateException.
        storage.destroy(false);
        assertEquals(0, storageInfo.getEntryCount());
        assertFalse(fixture.storeDir.exists());
        assertThrows(IllegalStateException.class, () -> fixture.log.tryAllocate(64));
    }

    @Test
    void partitionCompactorStepCompactsTheSegmentWithGarbage() {
        start();
        int count = 1000;
        for (int i = 0; i < count; i++) {
            put(i, FILLER + i);
        }
        // updates and removes turn the first segment into garbage
        for (int i = 0; i < count; i += 2) {
            put(i, "new" + i);
        }
        storage.beforeOperation();
        try {
            // Removing odd keys 1 to 499 takes 250 records. Keys 501 to 999 keep their filler
            // values.
            for (int i = 1; i < count / 2; i += 2) {
                storage.removeRecord(key(i), storage.get(key(i)));
            }
        } finally {
            storage.afterOperation();
        }
        // Filler puts go on until the head address passes two segments, so the early segments are
        // out of memory and the device crosses its GC threshold.
        while (fixture.log.headAddress() <= 2L * SEGMENT_SIZE) {
            put("filler", FILLER);
        }
        assertTrue(fixture.device.exceededGCThreshold());
        File segment0 = new File(fixture.storeDir, "hz_0000000000.hl");
        assertTrue(segment0.exists());

        // the host collects the custom steps of each operation; each run compacts one time slice
        for (int slices = 0; segment0.exists() && slices < 10_000; slices++) {
            List<Step> steps = new ArrayList<>();
            storage.collectCustomSteps(steps::add);
            assertEquals(1, steps.size());
            @SuppressWarnings("unchecked")
            Step<CompactionAwareStorage> step = steps.get(0);
            inOperation(() -> {
                step.runStep(storage);
                return step.nextStep(storage);
            });
        }
        assertFalse(segment0.exists());
        for (int i = 0; i < count; i++) {
            // Expected values follow the updates: 4 gives "new4", 3 gives null (removed), and 501
            // gives FILLER + 501.
            Object expected = i % 2 == 0 ? "new" + i : i < count / 2 ? null : FILLER + i;
            assertEquals(expected, get(i), "key " + i);
        }
    }

    @Test
    void garbagePastTheThresholdGoesToTheCompactionManager() throws Exception {
        Properties props = new Properties();
        // With the partition compactor off, only the compaction manager thread can delete segment
        // 0.
        props.setProperty("hazelcast.tiered.store.partition.compactor.enabled", "false");
        start(props);
        int count = 1000;
        for (int i = 0; i < count; i++) {
            put(i, FILLER + i);
        }
        File segment0 = new File(fixture.storeDir, "hz_0000000000.hl");
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < count; i++) {
                put(i, FILLER + round + "-" + i);
            }
        }
        // The loop waits up to 60 seconds. Each tick adds a small record, refreshes the epoch so
        // the manager can proceed, and sleeps 5 ms.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (segment0.exists() && System.nanoTime() < deadline) {
            put("tick", "tock");
            // between operations the test thread leaves the epoch it registered in
            fixture.epoch.refresh(fixture.threadIndex);
            Thread.sleep(5);
        }
        assertFalse(segment0.exists());
        for (int i = 0; i < count; i += 7) {
            // Round 2 was the last write, so every sampled key (0, 7, 14, …) holds FILLER + "2-" +
            // i.
            assertEquals(FILLER + 2 + "-" + i, get(i));
        }
    }

    @Test
    void oversizedRecordAndDisposedLogFail() {
        start();
        // A 40,000-char value exceeds the maximum record size, and the put fails with
        // TStoreException before anything is stored.
        TStoreException tooBig = assertThrows(TStoreException.class, () -> put("big", "x".repeat(40_000)));
        assertTrue(tooBig.getMessage().contains("is bigger than the maximum size"), tooBig.getMessage());

        for (int i = 0; i < 200; i++) {
            put(i, FILLER + i);
        }
        long first = inOperation(() -> storage.getNoCaching(key(0)).getLogicalAddress());
        // As in evictedEntriesAreStillFound, the refresh moves the first record out of memory, so
        // reading it must go to the device.
        fixture.epoch.refresh(fixture.threadIndex);
        assertFalse(fixture.log.isInMemory(first));
        fixture.log.dispose();
        // After dispose, a device read of that address throws DeviceException and allocation
        // throws IllegalStateException.
        assertThrows(DeviceException.class, () -> factory.getRecordProcessor().readRecordFromDevice(first));
        IllegalStateException disposed = assertThrows(IllegalStateException.class, () -> fixture.log.allocate(64));
        assertTrue(disposed.getMessage().contains("has been disposed"));
    }
}

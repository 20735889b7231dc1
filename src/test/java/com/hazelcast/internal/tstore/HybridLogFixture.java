/*
 * Builds a hybrid log on a local storage device under dir/store, wired to the pieces the service
 * wires it to, and registers the constructing thread in the epoch. append writes one record in the
 * layout that Records reads, and evict appends fillers until a given record leaves memory. Tests
 * read the public fields to reach each part directly. close unregisters the thread and then stops
 * the compaction manager, the log, the I/O executor and the handle pool, in that order.
 */
package com.hazelcast.internal.tstore;

import com.hazelcast.config.LocalDeviceConfig;
import com.hazelcast.internal.memory.MemoryAddressTranslator;
import com.hazelcast.internal.memory.impl.UnsafeMemoryAllocator;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.impl.HeapData;
import com.hazelcast.internal.tstore.compaction.CompactionManager;
import com.hazelcast.internal.tstore.compaction.CompactionStats;
import com.hazelcast.internal.tstore.device.DeviceOperationExecutorImpl;
import com.hazelcast.internal.tstore.device.HybridLogFileHandlePoolImpl;
import com.hazelcast.internal.tstore.device.local.LocalStorageDevice;
import com.hazelcast.internal.tstore.hybridlog.HybridLogConfiguration;
import com.hazelcast.internal.tstore.hybridlog.InMemorySlotAccessor;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.hybridlog.impl.PagePool;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.internal.tstore.service.TieredStoreUser;
import com.hazelcast.spi.properties.HazelcastProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;

/**
 * A hybrid log on a local storage device in a directory, joined the way the service joins them:
 * one page pool, epoch, handle pool, I/O executor, compaction manager and stats. Pages are 64 KiB
 * and segment files 1 MiB, so a segment holds 16 pages.
 */
public final class HybridLogFixture implements AutoCloseable {

    public static final int PAGE_SIZE = 64 * 1024;
    public static final int SEGMENT_SIZE = 1024 * 1024;

    public final HazelcastProperties properties;
    public final Epoch epoch;
    public final PagePool pagePool;
    public final CompactionManager compactionManager;
    public final CompactionStats compactionStats;
    public final HybridLogFileHandlePoolImpl handlePool;
    public final DeviceOperationExecutorImpl executor;
    public final File storeDir;
    public final LocalStorageDevice device;
    public final HybridLogImpl log;
    /**
     * Epoch slot of the thread that built the fixture, which tests pass to refresh and suspend.
     */
    public final int threadIndex;

    /**
     * deviceCapacity goes to the compaction stats, and a small value such as four pages makes the
     * log run out of device space.
     */
    public HybridLogFixture(File dir, long deviceCapacity, Properties props) {
        // putIfAbsent lets a caller's own file size win, and the default of 1 MB matches
        // SEGMENT_SIZE.
        props.putIfAbsent("hazelcast.tiered.store.log.file.size.in.mb", "1");
        properties = new HazelcastProperties(props);
        UnsafeMemoryAllocator allocator = new UnsafeMemoryAllocator();
        epoch = new Epoch(16, allocator);
        pagePool = new PagePool(allocator, PAGE_SIZE, 1);
        compactionManager = new CompactionManager(1, properties, "test");
        compactionStats = new CompactionStats(compactionManager, deviceCapacity, 1, properties);
        handlePool = new HybridLogFileHandlePoolImpl(properties);
        executor = new DeviceOperationExecutorImpl(1, 1, 4096, PAGE_SIZE, "disk", "test");
        storeDir = new File(dir, "store");
        // The device works inside this directory, and disposing the log deletes it again.
        storeDir.mkdirs();
        device = new LocalStorageDevice(1, new TStoreUserId(TieredStoreUser.MAP, "map"), new LocalDeviceConfig().setName("disk"),
                PAGE_SIZE, storeDir, handlePool, executor, compactionStats, 0, true, properties);
        // One read-only and two mutable pages of 64 KiB, so only a few pages of the newest records
        // are writable at once.
        HybridLogConfiguration config = new HybridLogConfiguration().setPageSize(PAGE_SIZE).setReadOnlyPages(1).setMutablePages(2);
        log = new HybridLogImpl("test-log", config, epoch, pagePool, device);
        // The log takes the device in its constructor, so the device can only be given the log
        // afterwards.
        device.init(log);
        threadIndex = epoch.register();
    }

    public HybridLogFixture(File dir) {
        this(dir, Long.MAX_VALUE, new Properties());
    }

    /**
     * Appends a record holding the text and returns its logical address.
     */
    public long append(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The record is the 8-byte header plus the UTF-8 text, so "first" asks for 13 bytes, and
        // the log's tests find the next record 16 bytes on.
        long address = log.allocate(Records.HEADER + bytes.length);
        long physical = log.asPhysicalAddress(address);
        // The stored length includes the header, and Records.size and asEntry rely on that.
        AMEM.putInt(physical, Records.HEADER + bytes.length);
        // Alive flag 1 is the only value isAlive accepts, and a test writes 0 here to kill a slot.
        AMEM.putInt(physical + 4, 1);
        AMEM.copyFromByteArray(bytes, 0, physical + Records.HEADER, bytes.length);
        return address;
    }

    /**
     * Appends records until the record at the given address has left memory.
     */
    public void evict(long address) {
        // The loop ends only once the log has evicted the record's page, and each filler is about
        // a kilobyte.
        for (int i = 0; log.isInMemory(address); i++) {
            append("filler-" + i + "-".repeat(1000));
        }
    }

    @Override
    public void close() {
        epoch.unregister(threadIndex);
        compactionManager.terminate();
        log.dispose();
        executor.shutdown();
        handlePool.close();
    }

    /**
     * Records of {@code [int length][int alive][text]}; the entry is the text.
     */
    public static final class Records implements InMemorySlotAccessor<Long, String> {
        public static final int HEADER = 8;
        public static final String RETRY = "retry";

        @Override
        public Long prepare(long slotLogicalAddress, MemoryAddressTranslator translator) {
            // The prepared slot is the physical address, and every other method reads the record
            // fields relative to it.
            return translator.asPhysicalAddress(slotLogicalAddress);
        }

        @Override
        public int size(Long preparedSlot) {
            // The length at offset 0 covers the header too.
            return AMEM.getInt(preparedSlot);
        }

        @Override
        public boolean isAlive(Long preparedSlot) {
            return AMEM.getInt(preparedSlot + 4) == 1;
        }

        @Override
        public String asEntry(Long preparedSlot) {
            // The text length is the stored length minus the 8-byte header, for example 15 - 8 = 7
            // bytes for "on disk".
            byte[] bytes = new byte[size(preparedSlot) - HEADER];
            AMEM.copyToByteArray(preparedSlot + HEADER, bytes, 0, bytes.length);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public boolean lock(Long preparedSlot) {
            // Locking always succeeds and unlocking does nothing, so reads of these records never
            // wait on a lock.
            return true;
        }

        @Override
        public void unlock(Long preparedSlot) {
        }

        @Override
        public String retryStatus() {
            return RETRY;
        }

        @Override
        public long retryRawStatus() {
            return -1L;
        }

        /**
         * The text as data: its size, then its bytes.
         */
        @Override
        public Data readValue(byte[] record) {
            // The record array holds the 8-byte header plus the text, and the value keeps 4 bytes
            // for a length plus the text, so "on disk" gives a 15-byte record and an 11-byte
            // value.
            byte[] value = new byte[record.length - 4];
            // The text length is written first in native order, then the text bytes follow from
            // offset 8 of the record.
            ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).putInt(record.length - HEADER)
                    .put(record, HEADER, record.length - HEADER);
            return new HeapData(value);
        }

        @Override
        public int headerSize() {
            // The first 4 bytes of a record, its length field, are all that length needs to read.
            return 4;
        }

        @Override
        public int length(byte[] chunkPart) {
            // Returns the record's total length, header included, from the first int of the chunk.
            return ByteBuffer.wrap(chunkPart).order(ByteOrder.nativeOrder()).getInt();
        }
    }
}

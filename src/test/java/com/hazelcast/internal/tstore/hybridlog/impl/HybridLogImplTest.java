/*
 * Checks the hybrid log through a fixture with 64 KiB pages, two of them mutable and one
 * read-only. The tests cover where records land and which region an address is in, and reads of
 * evicted records from the device, whose copies come back to memory and are reported through the
 * remapper. They also cover copying a read-only record to the tail on update, pinning and the
 * states of a pinned page through flush, head advance and epoch exit, iteration that skips dead
 * slots, and failure when the device is full. Each test gets a fresh fixture, and the remapper
 * records every move as an old and new address pair and accepts the new address.
 */
package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.tstore.HybridLogFixture;
import com.hazelcast.internal.tstore.HybridLogFixture.Records;
import com.hazelcast.internal.tstore.device.DeviceOutOfCapacityException;
import com.hazelcast.internal.tstore.hybridlog.AddressRemapper;
import com.hazelcast.internal.tstore.hybridlog.CloseableIterator;
import com.hazelcast.internal.tstore.hybridlog.HybridLogIteratorType;
import com.hazelcast.internal.tstore.hybridlog.PinType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;
import static com.hazelcast.internal.tstore.HybridLogFixture.PAGE_SIZE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HybridLogImplTest {

    @TempDir
    File dir;

    private HybridLogFixture fixture;
    private HybridLogImpl log;
    private final Records records = new Records();
    private final List<long[]> remaps = new ArrayList<>();
    /**
     * Returning newAddress accepts each move, and the list lets a test count the moves and check
     * them.
     */
    private final AddressRemapper<String> remapper = (entry, oldAddress, newAddress) -> {
        remaps.add(new long[]{oldAddress, newAddress});
        return newAddress;
    };

    @BeforeEach
    void setUp() {
        fixture = new HybridLogFixture(dir);
        log = fixture.log;
    }

    @AfterEach
    void tearDown() {
        fixture.close();
    }

    @Test
    void recordsAreReadFromMemoryAndRegionsMoveWithTheTail() {
        long first = fixture.append("first");
        long second = log.tryAllocate(64);
        // The first record starts 8 bytes into page 1, not at address 0.
        assertEquals(PAGE_SIZE + 8, first);
        // The 13-byte record of "first" takes 16 bytes before the next allocation.
        assertEquals(first + 16, second);
        assertEquals("first", log.readRecordForReadOnly(first, records, remapper));
        assertTrue(log.isInMemory(first));
        assertTrue(log.isMutable(first));
        assertTrue(log.isValidAddress(first));
        // Address 0, a point inside the record before it, and a point past the tail are all
        // rejected.
        assertFalse(log.isValidAddress(0));
        assertFalse(log.isValidAddress(first - 8));
        assertFalse(log.isValidAddress(log.lastAllocatedAddress() + 8));
        // An address past the tail has no physical address and gives -1.
        assertEquals(-1L, log.asPhysicalAddress(log.lastAllocatedAddress() + 8));
        assertNotEquals(0L, log.asPhysicalAddress(first));

        // past the two mutable pages, the first page is read-only but still in memory
        long later = first;
        // Appends 1000-byte fillers, refreshing this thread's epoch each time, until the first
        // page has dropped out of the two mutable pages.
        while (log.isMutable(first)) {
            later = fixture.append("x".repeat(1000));
            fixture.epoch.refresh(fixture.threadIndex);
        }
        assertTrue(log.isInMemory(first));
        assertTrue(log.isMutable(later));
        assertEquals("first", log.readRecordForReadOnly(first, records, remapper));
        // Reading in memory, from either region, moves nothing.
        assertTrue(remaps.isEmpty());
    }

    @Test
    void evictedRecordIsReadBackFromTheDevice() throws Exception {
        long address = fixture.append("on disk");
        fixture.evict(address);

        assertFalse(log.isInMemory(address));
        // An evicted address maps to physical address 0, unlike the -1 given past the tail.
        assertEquals(0L, log.asPhysicalAddress(address));
        assertTrue(new File(fixture.storeDir, "hz_0000000000.hl").isFile());

        // The device read returns the whole record, header included.
        byte[] bytes = log.readRecordFromDevice(address, records);
        assertEquals("on disk", new String(bytes, Records.HEADER, bytes.length - Records.HEADER, StandardCharsets.UTF_8));
        Data value = log.readRecordValue(address, records);
        // The text starts at offset 4, after the length that readValue writes first.
        assertEquals("on disk", new String(value.toByteArray(), 4, value.dataSize(), StandardCharsets.UTF_8));
        // A 4-byte buffer is enough, since the record length is read from its first 4 bytes and
        // the whole record is returned.
        assertArrayEquals(bytes, log.readChunk(address, new byte[4], records));

        // This read and the update read each copy the device record into memory and report it
        // through the remapper.
        assertEquals("on disk", log.readRecordForReadOnly(address, records, remapper, new byte[16]));
        assertEquals("on disk", log.readRecordForUpdate(address, records, remapper));
        // the copy of the async read does not fit in the rest of the tail's page; the caller waits
        // for it outside the epoch, so the page it leaves can be closed
        long tail = fixture.append("tail");
        // The filler leaves the tail page 8 bytes short of full, and the 15-byte copy needs 16, so
        // the async read's copy lands on the next page.
        fixture.append("x".repeat((int) (PAGE_SIZE - (tail + 16) % PAGE_SIZE) - Records.HEADER - 8));
        CompletableFuture<String> async = log.readRecordAsync(address, records, remapper);
        fixture.epoch.suspend(fixture.threadIndex);
        assertEquals("on disk", async.get(10, TimeUnit.SECONDS));
        fixture.epoch.refresh(fixture.threadIndex);
        // The third move, the async one, goes to the page after the one holding the tail record.
        assertEquals(tail / PAGE_SIZE + 1, remaps.get(2)[1] / PAGE_SIZE);
        assertEquals(3, remaps.size());
        for (long[] remap : remaps) {
            assertEquals(address, remap[0]);
            assertTrue(log.isInMemory(remap[1]));
            assertEquals("on disk", log.readRecordForReadOnly(remap[1], records, remapper));
        }
        // An address that has been copied to memory is not accepted by the device read.
        assertThrows(IllegalArgumentException.class, () -> log.readRecordFromDevice(remaps.get(0)[1], records));
    }

    @Test
    void updateOfReadOnlyRecordCopiesItToTheTail() {
        long address = fixture.append("read-only");
        while (log.isMutable(address)) {
            fixture.append("x".repeat(1000));
            fixture.epoch.refresh(fixture.threadIndex);
        }
        assertTrue(log.isInMemory(address));

        // A read for update of a read-only record makes one mutable copy at the tail and reports
        // the move.
        assertEquals("read-only", log.readRecordForUpdate(address, records, remapper));
        assertEquals(1, remaps.size());
        assertEquals(address, remaps.get(0)[0]);
        long copy = remaps.get(0)[1];
        assertTrue(copy > address);
        assertTrue(log.isMutable(copy));
        assertEquals("read-only", log.readRecordForReadOnly(copy, records, remapper));
    }

    @Test
    void pinnedPageStaysInMemoryUntilUnpinned() {
        long address = fixture.append("pinned");
        // A read pin is taken on the record's page.
        assertTrue(log.pinAddress(address, PinType.READ));
        assertTrue(log.isAddressPinned(address));
        // Unpinning an address that was never pinned throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> log.unpinAddress(address + 16, PinType.READ));

        long filler = address;
        // Fillers run eight pages past the record, far more than the three pages the log keeps,
        // yet the pinned page stays readable.
        while (filler < address + 8L * PAGE_SIZE) {
            filler = fixture.append("y".repeat(1000));
        }
        assertTrue(log.isInMemory(address));
        assertEquals("pinned", log.readRecordForReadOnly(address, records, remapper));

        log.unpinAddress(address, PinType.READ);
        assertFalse(log.isAddressPinned(address));
        fixture.evict(address);
        assertFalse(log.isInMemory(address));
        // Once the page has left memory, unpinning the address throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> log.unpinAddress(address, PinType.READ));

        long mutable = fixture.append("write");
        // A write pin works the same way on a mutable record.
        assertTrue(log.pinAddress(mutable, PinType.WRITE));
        assertTrue(log.isAddressPinned(mutable));
        log.unpinAddress(mutable, PinType.WRITE);
        assertFalse(log.isAddressPinned(mutable));
    }

    @Test
    void pageUnpinnedBeforeItIsClosedIsFreedOnceDetached() throws Exception {
        long address = fixture.append("pinned");
        // The page index and its metadata are taken now, so the page's state can be followed after
        // it leaves the log.
        int page = log.pager.pageOf(address);
        PageMetadata pageMetadata = log.pager.pageMetadata(address);
        assertTrue(log.pinAddress(address, PinType.READ));
        // Appends until fillers reach two pages past the pinned one.
        while (log.pager.pageOf(fixture.append("y".repeat(1000))) < page + 2) {
            // fill the pages the log holds, so the pinned page is flushed
        }
        // The flush happens away from this thread, so the test waits for the page to reach
        // PINNED_FLUSHED.
        while (pageMetadata.state() != PageState.PINNED_FLUSHED) {
            Thread.sleep(1);
        }

        // another thread in the epoch holds the close of the page back until it leaves
        CountDownLatch registered = new CountDownLatch(1);
        CountDownLatch leave = new CountDownLatch(1);
        // This thread joins the epoch and stays in it until leave is counted down.
        Thread other = new Thread(() -> {
            int threadIndex = fixture.epoch.register();
            registered.countDown();
            try {
                leave.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            fixture.epoch.unregister(threadIndex);
        });
        other.start();
        registered.await();
        // Moving the head to the start of the next page succeeds, but a pinned page only becomes
        // PINNED_DETACHABLE.
        assertTrue(log.advanceHeadAddress(log.pager.asLogicalAddress(page + 1, 0)));
        assertEquals(PageState.PINNED_DETACHABLE, pageMetadata.state());
        // Unpinning while the other thread is still in the epoch does not detach the page yet, and
        // it is DETACHED only after that thread leaves.
        log.unpinAddress(address, PinType.READ);
        leave.countDown();
        other.join();
        assertEquals(PageState.DETACHED, pageMetadata.state());

        // the detached page is released at a later bump, and the log is back to its own pages
        fixture.evict(fixture.append("z"));
        assertEquals(PageState.NOT_BACKED, pageMetadata.state());
        assertEquals(log.pager.capacity(), log.pager.acquiredPages());
    }

    @Test
    void iteratorVisitsLiveSlotsInMemoryAndOnDisk() {
        List<String> expected = new ArrayList<>();
        long first = 0;
        long last = 0;
        for (int i = 0; i < 200; i++) {
            // Each record for i < 10 is 909 bytes of text plus the 8-byte header, 917 bytes, which
            // takes 920 bytes of log.
            String text = "record-" + i + "-".repeat(900);
            last = fixture.append(text);
            first = i == 0 ? last : first;
            // i = 3, 10, ..., 199 gives 29 dead slots out of 200, so 171 texts are expected.
            if (i % 7 == 3) {
                // a dead slot is skipped
                AMEM.putInt(log.asPhysicalAddress(last) + 4, 0);
            } else {
                expected.add(text);
            }
        }
        // Evicting the first record makes the iterated range run from the device into memory.
        fixture.evict(first);

        assertEquals(expected, collect(log.<Long, String>iterators().slotAccessor(records).range(first, last)
                .type(HybridLogIteratorType.BOUNDED).iterator()));
        // first + 3 * 920 is the start of record 3, so this range holds records 0, 1 and 2 only.
        assertEquals(expected.subList(0, 3), collect(new LogBasedHybridLogIterator<>(log, first, first + 3 * 920,
                records, HybridLogIteratorType.BOUNDED)));
    }

    @Test
    void allocationOnFullDeviceFailsInsteadOfWaiting(@TempDir File other) {
        Properties props = new Properties();
        // The device gets four pages, 256 KiB, of capacity.
        try (HybridLogFixture small = new HybridLogFixture(other, 4L * PAGE_SIZE, props)) {
            assertThrows(DeviceOutOfCapacityException.class, () -> {
                for (int i = 0; i < 1000; i++) {
                    // 1000 records of 8000 bytes need about 8 MB, so the capacity runs out and
                    // allocation throws DeviceOutOfCapacityException instead of waiting.
                    small.append("z".repeat(8000));
                }
            });
        }
    }

    /**
     * Drains the iterator and then closes it.
     */
    private static List<String> collect(CloseableIterator<String> iterator) {
        List<String> result = new ArrayList<>();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        iterator.close();
        return result;
    }
}

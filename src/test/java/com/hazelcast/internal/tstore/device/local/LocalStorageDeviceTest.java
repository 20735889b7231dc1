/*
 * Checks how the local storage device maps logical addresses to 1 MiB segment files, counts
 * garbage per segment and queues flushed segments for compaction. It also checks that truncation
 * and disposal delete files. The first test fills segments 0 and 1 until they are below the head
 * address, reports garbage and takes segments off the queue, then truncates and disposes. The
 * second test registers a stub compactor and shows that garbage crossing half a segment starts a
 * compaction of that segment.
 */
package com.hazelcast.internal.tstore.device.local;

import com.hazelcast.internal.tstore.HybridLogFixture;
import com.hazelcast.internal.tstore.compaction.IncrementalCompactor;
import com.hazelcast.internal.tstore.service.TStoreUserId;
import com.hazelcast.internal.tstore.service.TieredStoreUser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.hazelcast.internal.tstore.HybridLogFixture.SEGMENT_SIZE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalStorageDeviceTest {

    @TempDir
    File dir;

    @Test
    void segmentsAreNumberedTruncatedAndHandedOutForCompaction() throws Exception {
        try (HybridLogFixture fixture = new HybridLogFixture(dir)) {
            LocalStorageDevice device = fixture.device;
            // Segment number is the address divided by SEGMENT_SIZE, so 2 MiB + 5 is in segment 2,
            // which spans from 2 MiB to 3 MiB - 1.
            assertEquals(2, device.segmentNoOf(2L * SEGMENT_SIZE + 5));
            assertEquals(2L * SEGMENT_SIZE, device.segmentFirstLogicalAddress(2));
            assertEquals(3L * SEGMENT_SIZE - 1, device.segmentLastLogicalAddress(2));

            long inSegment0 = fixture.append("zero");
            long inSegment1 = 0;
            // Keeps appending until segments 0 and 1 both lie below the head address, remembering
            // the last filler that landed in segment 1.
            while (fixture.log.headAddress() <= 2L * SEGMENT_SIZE) {
                long address = fixture.append("-".repeat(4000));
                inSegment1 = device.segmentNoOf(address) == 1 ? address : inSegment1;
            }
            // Lands in segment 2, the tail segment, which is still in memory.
            long inSegment2 = fixture.append("two");
            assertTrue(device.containsLogicalAddress(inSegment0));
            assertTrue(device.getFileNoSet().containsAll(Set.of(0, 1)));

            // the tail segment, though it has the most garbage, is not handed out while in memory
            device.onGarbage(inSegment2, 3000);
            device.onGarbage(inSegment0, 100);
            device.onGarbage(inSegment1, 2000);
            // The expected total of 5104 is four bytes over the 5100 reported, with those four
            // written next to segment 0's report of 100 bytes.
            assertEquals(3000 + 104 + 2000, device.getTotalGarbageInBytes());
            // Segment 1 heads the queue with 2000 bytes of garbage against segment 0's 100, and
            // segment 2 is absent.
            assertEquals(1, device.compactorFileQueue.peek());
            assertEquals(1, device.pollFileNoToCompact());
            assertEquals(0, device.pollFileNoToCompact());
            // An empty queue yields null.
            assertNull(device.pollFileNoToCompact());

            File segment0 = new File(fixture.storeDir, "hz_0000000000.hl");
            File segment1 = new File(fixture.storeDir, "hz_0000000001.hl");
            assertTrue(segment0.isFile() && segment1.isFile());
            // truncate removes segment 0's file before it returns, and the device then disowns its
            // addresses.
            device.truncate(0);
            assertFalse(segment0.exists());
            assertFalse(device.containsLogicalAddress(inSegment0));
            // The future of the asynchronous truncation up to 2 MiB completes only once segment
            // 1's file is gone.
            device.truncateAsync(2L * SEGMENT_SIZE).get(10, TimeUnit.SECONDS);
            assertFalse(segment1.exists());

            // Disposing the log deletes the whole store directory.
            fixture.log.dispose();
            assertFalse(fixture.storeDir.exists());
        }
    }

    @Test
    void garbagePastHalfASegmentStartsAnIncrementalCompaction() throws Exception {
        Properties props = new Properties();
        props.setProperty("hazelcast.tiered.store.partition.compactor.enabled", "false");
        try (HybridLogFixture fixture = new HybridLogFixture(dir, Long.MAX_VALUE, props)) {
            CountDownLatch compacted = new CountDownLatch(1);
            AtomicInteger segment = new AtomicInteger(-1);
            // The stub compactor records the segment it was created for and releases the latch,
            // and it counts as done once a segment is recorded.
            fixture.compactionManager.registerCompactorFactory(new TStoreUserId(TieredStoreUser.MAP, "map"), 0,
                    segmentNo -> new IncrementalCompactor() {
                        @Override
                        public void compact(boolean withTimeout) {
                            segment.set(segmentNo);
                            compacted.countDown();
                        }

                        @Override
                        public boolean isDone() {
                            return segment.get() >= 0;
                        }

                        @Override
                        public void interrupt() {
                        }
                    });
            // The record is pushed out of memory and segment 0 below the head address before any
            // garbage is reported.
            long address = fixture.append("garbage");
            fixture.evict(address);
            while (fixture.log.headAddress() <= SEGMENT_SIZE) {
                fixture.append("-".repeat(4000));
            }

            // SEGMENT_SIZE / 2 - 8 = 524280 bytes keeps segment 0 just under the half-segment
            // threshold of 524288.
            fixture.device.onGarbage(address, SEGMENT_SIZE / 2 - 8);
            assertEquals(1, compacted.getCount());
            fixture.device.onGarbage(address, 8);
            // The compaction is started away from this thread, so the test waits up to 10 seconds
            // for it.
            assertTrue(compacted.await(10, TimeUnit.SECONDS));
            assertEquals(0, segment.get());
        }
    }
}

/*
 * Checks that the B-tree compactor, once handed segment 0 of a hybrid log, copies every node still
 * reachable from segment 0 to the log tail, points each node's stable slot at its new copy, and
 * leaves all of its locks released, after which the segment's file is deleted. Each node is a
 * 4096-byte block that appendNode writes with the address of its stable slot and its number, and a
 * slot holds the logical address of its node's newest copy. The test fills segment 0 with nodes
 * only, then pushes the head address past the segment with filler records. It reports the dead
 * copies as garbage, takes the queued segment and calls compact until isDone.
 */
package com.hazelcast.internal.bplustree;

import com.hazelcast.internal.memory.impl.UnsafeMemoryAllocator;
import com.hazelcast.internal.tstore.HybridLogFixture;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;
import static com.hazelcast.internal.tstore.HybridLogFixture.SEGMENT_SIZE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TStoreBTreeCompactorTest {

    private static final int NODE_SIZE = 4096;
    /**
     * Forty nodes with 8 bytes of slot each give the 320-byte slot array below.
     */
    private static final int NODES = 40;

    @TempDir
    File dir;

    private final UnsafeMemoryAllocator allocator = new UnsafeMemoryAllocator();
    /**
     * Off-heap array with one long per node, where slot n is at stableSlots + n * 8 and holds the
     * logical address of node n's newest copy.
     */
    private final long stableSlots = allocator.allocate(NODES * 8L);
    private HybridLogFixture fixture;

    @AfterEach
    void tearDown() {
        fixture.close();
        // Freed with the same size that was allocated.
        allocator.free(stableSlots, NODES * 8L);
    }

    /**
     * A node holds the address of its stable slot, then its number.
     */
    private long appendNode(int node) {
        HybridLogImpl log = fixture.log;
        // allocate hands out a logical address, and asPhysicalAddress turns it into the memory
        // address the node's fields are written to.
        long address = log.allocate(NODE_SIZE);
        long physical = log.asPhysicalAddress(address);
        AMEM.putLong(physical, stableSlots + node * 8L);
        AMEM.putLong(physical + 8, node);
        // The volatile store publishes the new copy, and any earlier copy of the same node stays
        // in the log with no slot pointing at it.
        AMEM.putLongVolatile(stableSlots + node * 8L, address);
        return address;
    }

    @Test
    void rewritesReachableNodesAndTruncatesTheSegment() throws Exception {
        fixture = new HybridLogFixture(dir);
        HybridLogImpl log = fixture.log;
        long[] first = new long[NODES];
        for (int node = 0; node < NODES; node++) {
            first[node] = appendNode(node);
        }
        // the even nodes are written again, so their first copies are no longer reachable
        long[] second = new long[NODES];
        // Twenty second copies, of nodes 0, 2, ..., 38, so segment 0 now holds 39 live copies: the
        // 20 odd first copies and the 19 even second copies other than node 0's.
        for (int node = 0; node < NODES; node += 2) {
            second[node] = appendNode(node);
        }
        // segment 0 holds nodes only, the last copy of node 0 opens segment 1
        while (log.lastAllocatedAddress() < SEGMENT_SIZE) {
            second[0] = appendNode(0);
        }
        // Filler records push the head past the end of segment 0, so the whole segment lies below
        // the head address.
        while (log.headAddress() <= SEGMENT_SIZE) {
            fixture.append("-".repeat(4000));
        }
        File segment = new File(fixture.storeDir, "hz_0000000000.hl");
        assertTrue(segment.exists());

        AtomicInteger locks = new AtomicInteger();
        // The lock address is the node address itself and every try succeeds, so the counter only
        // tracks whether each lock taken is released again.
        TStoreBTreeCompactor.Dependencies dependencies = new TStoreBTreeCompactor.Dependencies() {
            @Override
            public long getLockAddress(long address) {
                return address;
            }

            @Override
            public boolean tryExclusiveLock(long lockAddress) {
                locks.incrementAndGet();
                return true;
            }

            @Override
            public void releaseLock(long lockAddress) {
                locks.decrementAndGet();
            }
        };
        // the first copies of the even nodes are garbage, so segment 0 is the one to compact
        for (int node = 0; node < NODES; node += 2) {
            // Only these 20 first copies are reported, 20 * 4096 bytes in all, and the extra
            // copies of node 0 written to fill the segment are not reported.
            fixture.device.onGarbage(first[node], NODE_SIZE);
        }
        Integer segmentNo = fixture.device.pollFileNoToCompact();
        assertEquals(0, segmentNo);
        TStoreBTreeCompactor compactor = new TStoreBTreeCompactor(NODE_SIZE, log, fixture.epoch, dependencies, segmentNo,
                fixture.properties);
        long tailBefore = log.lastAllocatedAddress();
        // compact(true) may return before it has finished, so it is called until isDone.
        while (!compactor.isDone()) {
            compactor.compact(true);
        }

        assertEquals(0, locks.get());
        // the 39 reachable nodes of segment 0 are rewritten at the tail, the 20 dead copies are not
        assertTrue(log.lastAllocatedAddress() - tailBefore < (NODES + 10) * NODE_SIZE);
        // Node 0's newest copy lies in segment 1, which was not compacted, so its slot must not
        // move.
        assertEquals(second[0], AMEM.getLongVolatile(stableSlots));
        for (int node = 1; node < NODES; node++) {
            long stable = AMEM.getLongVolatile(stableSlots + node * 8L);
            assertTrue(stable > tailBefore, "node " + node + " moved out of segment 0");
            // The node number at offset 8 of the new copy shows the node's contents came along
            // with it.
            assertEquals(node, AMEM.getLongVolatile(log.asPhysicalAddress(stable) + 8));
        }
        // The file is removed without the compactor waiting for it, so the test polls for up to 10
        // seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (segment.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(segment.exists());
        assertFalse(fixture.device.containsLogicalAddress(first[1]));
    }
}

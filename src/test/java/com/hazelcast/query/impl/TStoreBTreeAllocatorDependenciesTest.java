/*
 * Checks that the B+tree allocator dependencies, built from one member's services, resolve the
 * same things the member itself does. It fills partition 4's tiered record store, then compares
 * the key-to-partition mapping and partition 4's state and index with the store's own. Last, it
 * reads back one record value held on disk and one held in memory, through the dependencies.
 */
package com.hazelcast.query.impl;

import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.DataType;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl;
import com.hazelcast.internal.tstore.service.impl.TieredStoreServiceImplTest.Member;
import com.hazelcast.map.impl.recordstore.EnterpriseTieredRecordStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class TStoreBTreeAllocatorDependenciesTest {

    @TempDir
    File dir;

    @Test
    void resolvesPartitionsStoresAndRecordValues() {
        Member member = new Member(dir, UUID.randomUUID());
        EnterpriseTieredRecordStore store = member.store(4);
        // Each value is over 1000 characters, so 3000 entries are enough volume for the on-disk
        // check at the first entry to hold.
        for (int i = 0; i < 3000; i++) {
            store.put(i, "value-" + i + "x".repeat(1000));
        }
        TStoreBTreeAllocatorDependencies dependencies = new TStoreBTreeAllocatorDependencies(
                member.node.getNodeEngine().getPartitionService(), member.mapServiceContext,
                member.mapServiceContext.getMapContainer("map"), member.service.getOrNullCompactionManager("disk/1"),
                member.node.getProperties());

        Data key = member.ess.toData("some key", DataType.HEAP);
        assertEquals(member.node.getNodeEngine().getPartitionService().getPartitionId(key), dependencies.getPartition(key));
        // assertSame, not assertEquals: the dependencies must hand back the store's own state and
        // index objects.
        assertSame(store.getState(), dependencies.getState(4));
        assertSame(store.getIndex(), dependencies.getIndex(4));

        // the B+tree reads values on a thread registered on the partition's epoch and state
        Epoch epoch = ((HybridLogImpl) store.getRecordProcessor().getHybridLog()).getEpoch();
        // Epoch registration comes first because its thread index is what the state registers; the
        // finally block undoes both in reverse order, even when an assertion fails.
        int threadIndex = epoch.register();
        store.getState().register(threadIndex);
        try {
            // the first entry is on disk by now, the last one still in memory
            for (int i : new int[]{0, 2999}) {
                Data entryKey = member.ess.toData(i, DataType.HEAP);
                long address = store.getIndex().getRaw(threadIndex, entryKey, -1L, false);
                // Of the two entries, only entry 2999 is expected in memory.
                assertEquals(i == 2999, store.getRecordProcessor().getHybridLog().isInMemory(address));
                assertEquals("value-" + i + "x".repeat(1000),
                        member.ess.toObject(dependencies.getRecordValue(4, entryKey, address)));
            }
        } finally {
            store.getState().unregister(threadIndex);
            epoch.unregister(threadIndex);
        }
        member.shutdown();
    }
}

package com.hazelcast.internal.tstore.index;

import com.hazelcast.internal.iteration.IterationPointer;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.serialization.EnterpriseSerializationService;
import com.hazelcast.internal.serialization.impl.HeapData;
import com.hazelcast.internal.serialization.impl.NativeMemoryDataUtil;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.State;
import com.hazelcast.internal.tstore.TStoreException;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.map.impl.record.Record;
import com.hazelcast.map.impl.record.TieredStoreRecord;
import com.hazelcast.map.impl.record.TieredStoreRecordAccessor;
import com.hazelcast.map.impl.record.UnguardedTieredStoreRecordAccessor;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import static com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry.AMEM;

/**
 * Hash index over the records of the hybrid log of a map partition.
 * <p>
 * The index is a table of slots, 16 of them to a bucket of 128 bytes taken from
 * {@link Dependencies#allocateBuckets(long)}. A slot holds the logical address of the first record
 * of a chain, 0 if there is none. The chain runs through the next record addresses in the headers
 * of the records, and holds the one live record of each key whose hash, masked by the slot count,
 * falls into the slot.
 * <p>
 * Records are written only in the mutable region of the log. To link a record behind a predecessor
 * outside of it, the predecessor is first copied to the tail of the log: the raw operations hand
 * the negated address of the predecessor back to the caller for that, while remapping and growing
 * copy what they need themselves. A linked record is marked as reachable; a replaced or unlinked
 * one as not reachable, as long as it is in the mutable region; a copy that does not make it into
 * the chain stays marked as not reachable.
 * <p>
 * Every walk of a chain holds the lock of its slot, the lowest bit of the slot, so one thread at a
 * time reads or changes a chain. A thread holding a slot lock never waits for another thread. The
 * table doubles when a chain would get longer than {@link #getMaxRecordChainLength()} or when it
 * holds more records than slots; the chains then move to the doubled table slot by slot, each one
 * split in two by the next bit of the hash. A moved slot is marked as such and the threads follow
 * it to the doubled table, so no thread waits for the whole move. The old table is freed once every
 * thread registered on the {@link State} has refreshed since it was replaced; the threads using the
 * index must be registered on the state and on the epoch.
 */
@SuppressWarnings({"checkstyle:methodcount", "checkstyle:classfanoutcomplexity"})
public class Index {

    /**
     * Handed out when the caller has to refresh its epoch and state and retry.
     */
    public static final TieredStoreRecord RETRY_RECORD = new TieredStoreRecord(null);
    /**
     * Handed out by {@link #get(int, Data)} when the chain of the key holds an address the log
     * does not know any more.
     */
    public static final TieredStoreRecord UNEXPECTED_RECORD = new TieredStoreRecord(null);

    // 16 slots of 8 bytes fill one bucket of 128 bytes.
    private static final int BUCKET_SIZE = 128;
    private static final int SLOTS_PER_BUCKET = 16;
    // A slot word is the head address with these two low bits as flags. Head addresses must keep
    // both bits clear, or a slot reads as locked or moved.
    private static final long LOCKED = 1L;
    private static final long MOVED = 2L;
    // Negated record addresses handed back must stay below -2, so that they cannot be taken for
    // these statuses.
    private static final long RETRY = -1L;
    private static final long MISMATCH = -2L;
    private static final int ABSENT = -1;
    private static final int INVALID = -2;
    private static final int INITIAL_MAX_RECORD_CHAIN_LENGTH = 8;
    // The largest table: 2^30 slots, 8 GiB of buckets. The size also still fits the int cast that
    // iteration uses.
    private static final long MAX_SLOTS = 1L << 30;
    /**
     * Slots an insert moves to the doubled table while the table grows.
     */
    private static final int MIGRATION_BATCH = 64;

    private final ILogger logger = Logger.getLogger(Index.class);
    private final Epoch epoch;
    private final State state;
    private final Dependencies deps;
    private final TieredStoreRecordAccessor recordAccessor;
    private final Walker[] walkers;
    private final AtomicLong size = new AtomicLong();
    private final AtomicBoolean migrating = new AtomicBoolean();
    // Tables are added in the order of their state versions, so enter() can stop at the first one
    // not yet seen by all.
    private final Queue<RetiredTable> retiredTables = new ConcurrentLinkedQueue<>();

    private volatile Table current;
    private volatile int maxRecordChainLength = INITIAL_MAX_RECORD_CHAIN_LENGTH;

    /**
     * @param maxThreads the number of epoch slots; each thread keeps the scratch of its walks in its slot
     */
    public Index(Epoch epoch, State state, int maxThreads, Dependencies deps) {
        this.epoch = epoch;
        this.state = state;
        this.deps = deps;
        this.recordAccessor = deps.recordAccessor();
        this.walkers = new Walker[maxThreads];
        // One bucket to start: 16 slots, mask 15.
        this.current = newTable(1L);
    }

    /**
     * Links the record at {@code newAddress} as the record of the key. The record must be in the
     * mutable region. Unconditionally, it replaces the record of the key or, if there is none, is
     * inserted; conditionally, it replaces the record at {@code expectedAddress} only.
     *
     * @return the replaced address, 0 if the key had no record (unconditional only); -1 if the
     * caller has to refresh and retry; -2 if the key is not at {@code expectedAddress} (conditional
     * only); any other negative value is the negated address of the predecessor, which the caller
     * has to copy into the mutable region before retrying
     */
    public long putRaw(int tidx, Data key, long newAddress, long expectedAddress, boolean conditional) {
        enter();
        Walker w = walker(tidx);
        long hash = key.hash64();
        for (;;) {
            ChainAction action;
            lockSlot(w, hash);
            try {
                // A chain holding an unknown address throws here. Only get() returns
                // UNEXPECTED_RECORD for it instead.
                int position = checkValid(findKey(w, key, hash));
                if (position >= 0) {
                    // replace() may return RETRY or a negated predecessor; askToRead passes RETRY,
                    // MISMATCH and addresses through unchanged.
                    return conditional && w.addresses[position] != expectedAddress
                            ? MISMATCH : askToRead(w, replace(w, position, newAddress));
                }
                if (conditional) {
                    return MISMATCH;
                }
                action = chainAction(w);
                if (action == ChainAction.INSERT) {
                    // The new record's next link is written now, so the record must still be in
                    // the mutable region.
                    long physicalAddress = deps.physicalAddressForUpdate(newAddress);
                    if (physicalAddress == 0L) {
                        return RETRY;
                    }
                    // New records go to the head of the chain. The slot word takes w.head when the
                    // slot is unlocked.
                    recordAccessor.setNextRecordAddress(newAddress, physicalAddress, w.head);
                    deps.markAsReachable(newAddress);
                    w.head = newAddress;
                } else if (action == ChainAction.SPLIT && !split(w)) {
                    return RETRY;
                }
            } finally {
                unlockSlot(w);
            }
            // The size is counted, and growth and migration run, only after unlocking. grow() is
            // synchronized and migrate() locks other slots, while a thread holding a slot lock
            // must never wait.
            if (action == ChainAction.INSERT) {
                size.incrementAndGet();
                afterInsert(w);
                return 0L;
            } else if (action == ChainAction.GROW) {
                grow(w.table);
            } else if (action == ChainAction.FINISH_MIGRATION && !migrate(w, Long.MAX_VALUE)) {
                return RETRY;
            }
        }
    }

    /**
     * Looks the key up without moving its record.
     *
     * @param expectedAddress the address the caller expects the key at, -1 for any
     * @param readOnly        whether a record found on the device is to be brought into memory by
     *                        the caller, which then retries
     * @return the address of the record of the key, 0 if there is none; -2 if the key is not at
     * the expected address; the negated address of the record if it is on the device and
     * {@code readOnly} is set
     */
    public long getRaw(int tidx, Data key, long expectedAddress, boolean readOnly) {
        enter();
        Walker w = walker(tidx);
        long hash = key.hash64();
        lockSlot(w, hash);
        try {
            int position = checkValid(findKey(w, key, hash));
            if (position < 0) {
                return expectedAddress == -1L ? 0L : MISMATCH;
            }
            long address = w.addresses[position];
            if (expectedAddress != -1L && address != expectedAddress) {
                return MISMATCH;
            }
            // Without readOnly, an address on the device is returned as it is.
            return readOnly && w.physicalAddress == 0L ? askToRead(w, -address) : address;
        } finally {
            unlockSlot(w);
        }
    }

    /**
     * Unlinks the record of the key if it is at {@code expectedAddress}.
     *
     * @return the unlinked address; -1 if the caller has to refresh and retry; -2 if the key is
     * not at {@code expectedAddress}; any other negative value is the negated address of the
     * predecessor, which the caller has to copy into the mutable region before retrying
     */
    public long removeRaw(int tidx, Data key, long expectedAddress) {
        enter();
        Walker w = walker(tidx);
        long hash = key.hash64();
        lockSlot(w, hash);
        try {
            int position = checkValid(findKey(w, key, hash));
            if (position < 0 || w.addresses[position] != expectedAddress) {
                return MISMATCH;
            }
            // Records before the removed one are linked to its successor, skipping it. A
            // predecessor outside the mutable region comes back negated, and nothing is written
            // then.
            long head = link(w, position, w.nexts[position], 0L, false);
            if (head < 0L) {
                return askToRead(w, head);
            }
            w.head = head;
            deps.markAsNotReachable(expectedAddress);
        } finally {
            unlockSlot(w);
        }
        // Decremented outside the lock. Concurrent inserts and removes may leave size() briefly
        // off.
        size.decrementAndGet();
        return expectedAddress;
    }

    /**
     * @return the record of the key, pending if it is not in memory; {@code null} if the key has no
     * record
     */
    public TieredStoreRecord get(int tidx, Data key) {
        enter();
        Walker w = walker(tidx);
        long hash = key.hash64();
        lockSlot(w, hash);
        try {
            int position = findKey(w, key, hash);
            if (position == INVALID) {
                return UNEXPECTED_RECORD;
            }
            // findKey ends with the key's record loaded, so w.physicalAddress is that record's, 0
            // if it is on the device.
            return position < 0 ? null : deps.makeRecord(w.physicalAddress, w.addresses[position]);
        } finally {
            unlockSlot(w);
        }
    }

    /**
     * @return whether the chain of the key hash still holds the record at the address
     */
    public boolean isReachable(int tidx, long keyHash, long logicalAddress) {
        enter();
        Walker w = walker(tidx);
        lockSlot(w, keyHash);
        try {
            // This matches by address alone; keys are not compared.
            return findAddress(w, logicalAddress) >= 0;
        } finally {
            unlockSlot(w);
        }
    }

    /**
     * Puts the copy at {@code newAddress} in the place of the record at {@code oldAddress} in the
     * chain of the key hash. Predecessors outside the mutable region are copied forward as well.
     *
     * @return {@code newAddress} if the copy took the place; 0 if the chain does not hold the
     * old record any more; -1 if the caller has to refresh and retry
     */
    public long remap(int tidx, long keyHash, long oldAddress, long newAddress) {
        enter();
        Walker w = walker(tidx);
        lockSlot(w, keyHash);
        try {
            int position = findAddress(w, oldAddress);
            if (position < 0) {
                return 0L;
            }
            // The old record's successor. The copy must lead to it instead.
            long tail = w.nexts[position];
            w.addresses[position] = newAddress;
            // The copy's own link is recorded, so plan() rewrites it only if it does not already
            // lead to the tail. The copy must be in memory here.
            w.nexts[position] = recordAccessor.getNextRecordAddress(newAddress, deps.physicalAddress(newAddress));
            // The copy is fresh and the predecessors get copied forward, so plan() can fail only
            // with RETRY. Any negative is reported as RETRY.
            long head = link(w, position + 1, tail, newAddress, true);
            if (head < 0L) {
                return RETRY;
            }
            w.head = head;
            deps.markAsNotReachable(oldAddress);
            return newAddress;
        } finally {
            unlockSlot(w);
        }
    }

    /**
     * Locks the key hash for the thread until it unregisters from the state; waits while another
     * thread holds it.
     *
     * @return a non-negative value if the thread took the lock now, a negative one if it held it
     */
    public long tryLock(int tidx, long keyHash) {
        return state.tryLock(tidx, keyHash);
    }

    /**
     * The length the chains are kept within. It grows by one only when an insert cannot be kept
     * within it by growing the table, which happens with keys whose hashes collide in all the
     * bits the table uses.
     */
    public int getMaxRecordChainLength() {
        return maxRecordChainLength;
    }

    public long size() {
        return size.get();
    }

    /**
     * Empties every chain. The unlinked records are not marked: the index no longer reaches them,
     * which is what the compactors ask.
     */
    public void clear(int tidx) {
        enter();
        Walker w = walker(tidx);
        // Moved slots fail to lock and are skipped. Their chains sit in the successor, which this
        // loop visits next.
        for (Table table = current; table != null; table = table.successor) {
            for (long slotIndex = 0; slotIndex < table.slots; slotIndex++) {
                if (tryLockSlot(w, table, slotIndex)) {
                    // a slot of a table being doubled moves with no records
                    boolean moved = table.successor != null;
                    w.head = moved ? MOVED : 0L;
                    unlockSlot(w);
                    // A slot cleared while the table doubles counts as moved; otherwise the
                    // doubling would never finish.
                    if (moved && table.movedSlots.incrementAndGet() == table.slots) {
                        finishMigration(table);
                    }
                }
            }
        }
        size.set(0L);
    }

    /**
     * Frees the buckets; no thread may use the index any more.
     */
    public void close(int tidx) {
        Table table = current;
        freeTable(table);
        if (table.successor != null) {
            freeTable(table.successor);
        }
        // Retired tables are freed here whether or not every thread has seen their replacement.
        for (RetiredTable retired = retiredTables.poll(); retired != null; retired = retiredTables.poll()) {
            freeTable(retired.table);
        }
        size.set(0L);
        deps.onDispose();
    }

    /**
     * @return an iterator over the records, which it brings into memory
     */
    public Iterator iterator(int tidx) {
        enter();
        return new RecordIterator();
    }

    /**
     * @return an iterator over on-heap copies of the entries, which leaves the records where they are
     */
    public MapEntryNoCachingIterator mapEntryNoCachingIterator(int tidx) {
        enter();
        return new EntryIterator();
    }

    /**
     * Hands on-heap copies of the entries of the next slots to the consumer, at least {@code count}
     * of them unless the iteration ends. Slots are visited from the last one down, and whole.
     *
     * @param pointers where the iteration stands: it starts with a single pointer of size -1, and a
     *                 pointer is added for each size the table has grown to meanwhile, so that no
     *                 record is handed out twice
     * @return the pointers to continue with
     */
    public IterationPointer[] fetchEntries(int tidx, int count, IterationPointer[] pointers,
                                           Consumer<Map.Entry<Data, Data>> consumer) {
        enter();
        Walker w = walker(tidx);
        List<Map.Entry<Data, Data>> entries = new ArrayList<>();
        while (entries.size() < count && isMoreToVisit(pointers)) {
            pointers = visitNextSlot(w, pointers, (walker, address) -> {
                Map.Entry<Data, Record<Data>> entry = walker.entry(address);
                // The values are copied on-heap while the slot is locked. The consumer runs only
                // after the walk, with no slot lock held. More than count entries may be handed
                // out, since slots are taken whole.
                entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue().getValue()));
            });
        }
        entries.forEach(consumer);
        return pointers;
    }

    public static boolean isMoreToVisit(IterationPointer[] pointers) {
        // The last pointer goes below 0 once slot 0 has been visited.
        return pointers[pointers.length - 1].getIndex() >= 0;
    }

    /**
     * Called as an operation begins: frees the replaced tables every registered thread has left.
     */
    private void enter() {
        // Peek stops at the first table some thread may still use. remove() lets only one of the
        // threads racing here free a table.
        for (RetiredTable retired = retiredTables.peek(); retired != null && state.isSeenByAll(retired.version);
             retired = retiredTables.peek()) {
            if (retiredTables.remove(retired)) {
                freeTable(retired.table);
            }
        }
    }

    // A walker is unsynchronized scratch, so each tidx must be used by one thread at a time.
    private Walker walker(int tidx) {
        Walker w = walkers[tidx];
        if (w == null) {
            w = new Walker();
            walkers[tidx] = w;
        }
        return w;
    }

    private Table newTable(long buckets) {
        long address = deps.allocateBuckets(buckets);
        // Zeroed words read as empty chains, neither locked nor moved.
        AMEM.setMemory(address, buckets * BUCKET_SIZE, (byte) 0);
        return new Table(address, buckets);
    }

    private void freeTable(Table table) {
        deps.freeBuckets(table.address, table.buckets);
    }

    /**
     * Locks the slot of the given index in the table and keeps it in the walker.
     *
     * @return false if the slot has moved to the successor of the table
     */
    private static boolean tryLockSlot(Walker w, Table table, long slotIndex) {
        // 8 bytes a slot: slot 20 is at address + 160.
        long slot = table.address + (slotIndex << 3);
        for (;;) {
            long word = AMEM.getLongVolatile(slot);
            // A moved slot is never locked again; the caller goes on to the successor.
            if ((word & MOVED) != 0L) {
                return false;
            }
            // Spinning is bounded, since a thread holding a slot lock never waits for another.
            if ((word & LOCKED) == 0L && AMEM.compareAndSwapLong(slot, word, word | LOCKED)) {
                w.table = table;
                w.slotIndex = slotIndex;
                w.slot = slot;
                // The word had the lock bit clear, so w.head holds the head without flags.
                w.head = word;
                return true;
            }
            Thread.yield();
        }
    }

    /**
     * Locks the slot of the hash, following moved slots to the doubled table.
     */
    private void lockSlot(Walker w, long hash) {
        Table table = current;
        // A slot is marked moved only while the table has a successor, so this never walks off the
        // end.
        while (!tryLockSlot(w, table, hash & table.mask)) {
            table = table.successor;
        }
    }

    /**
     * Stores the head of the chain, or the moved mark, and unlocks the slot.
     */
    private static void unlockSlot(Walker w) {
        // Writing the head without the lock bit both publishes the chain and releases the slot.
        AMEM.putLongVolatile(w.slot, w.head);
    }

    /**
     * Walks the chain of the locked slot up to the record of the key; the path ends at it, and it
     * is the record loaded last.
     *
     * @return its position in the path, -1 if the chain does not hold the key, -2 if the chain
     * holds an address the log does not know
     */
    private int findKey(Walker w, Data key, long hash) {
        w.length = 0;
        for (long address = w.head; address != 0L; address = w.next) {
            if (!w.load(address)) {
                return INVALID;
            }
            w.add(address, w.next, 0L);
            // Hashes are compared first, so keys are compared only on a hash match.
            if (w.keyHash(address) == hash && w.keyEquals(address, key)) {
                return w.length - 1;
            }
        }
        return ABSENT;
    }

    /**
     * Hands out the negated address of a record the caller has to read, into the mutable region or
     * into memory, before it retries. Handed out for the same record twice in a row, the read did
     * not get through, for want of room in the log: the caller has to refresh first then.
     */
    private static long askToRead(Walker w, long status) {
        // Only negated addresses below -2 are tracked. Statuses, 0 and addresses pass through
        // unchanged.
        if (status >= MISMATCH) {
            return status;
        }
        // Example: -4096 handed out twice in a row gives RETRY the second time, and resets the
        // memory.
        if (w.askedToRead == status) {
            w.askedToRead = 0L;
            return RETRY;
        }
        w.askedToRead = status;
        return status;
    }

    private static int checkValid(int position) {
        if (position == INVALID) {
            throw invalidAddress();
        }
        return position;
    }

    private static TStoreException invalidAddress() {
        return new TStoreException("The index holds a record address unknown to the hybrid log");
    }

    /**
     * Walks the chain of the locked slot up to the record at the address.
     *
     * @return its position in the path, -1 if the chain does not hold it
     */
    private int findAddress(Walker w, long target) {
        // Walks by keyHashAndNext and does not validate addresses as findKey does.
        w.length = 0;
        for (long address = w.head; address != 0L; ) {
            deps.keyHashAndNext(address, w.hashAndNext);
            long next = w.hashAndNext.value2;
            w.add(address, next, w.hashAndNext.value1);
            if (address == target) {
                return w.length - 1;
            }
            address = next;
        }
        return ABSENT;
    }

    /**
     * Puts the new record in the place of the one at the position of the path.
     */
    private long replace(Walker w, int position, long newAddress) {
        long oldAddress = w.addresses[position];
        // Relinking a record to itself would leave it marked as not reachable, so nothing is done.
        if (oldAddress == newAddress) {
            return oldAddress;
        }
        long physicalAddress = deps.physicalAddressForUpdate(newAddress);
        if (physicalAddress == 0L) {
            return RETRY;
        }
        long tail = w.nexts[position];
        w.addresses[position] = newAddress;
        w.nexts[position] = recordAccessor.getNextRecordAddress(newAddress, physicalAddress);
        // Records 0 to position are relinked, ending with the new one, without copying. A
        // predecessor outside the mutable region comes back negated, and nothing is written then.
        long head = link(w, position + 1, tail, newAddress, false);
        if (head < 0L) {
            return head;
        }
        w.head = head;
        // The old record is marked only after the links are written, so a failed attempt leaves it
        // marked as reachable.
        deps.markAsNotReachable(oldAddress);
        return oldAddress;
    }

    /**
     * Links the first {@code length} records of the path in their order, the last one to the tail.
     *
     * @param fresh   a record joining the chain, which must stay in the mutable region, or 0
     * @param copying whether records outside the mutable region are copied forward, rather than
     *                handed back to the caller
     * @return the head of the chain, or a negative status
     */
    private long link(Walker w, int length, long tail, long fresh, boolean copying) {
        // The fresh record is checked before any copy is made. commit() checks it again, since the
        // copies' allocations may have moved it out.
        if (fresh != 0L && deps.physicalAddressForUpdate(fresh) == 0L) {
            return RETRY;
        }
        Relink relink = w.relink;
        relink.begin(copying, fresh);
        long head = relink.plan(w.addresses, w.nexts, length, tail);
        if (head < 0L) {
            return head;
        }
        return relink.commit() ? head : RETRY;
    }

    /**
     * What an insert into the locked slot, whose chain does not hold the key, has to do.
     */
    private ChainAction chainAction(Walker w) {
        // On ABSENT, findKey walked the whole chain, so this is the chain's length.
        int length = w.length;
        if (length < maxRecordChainLength) {
            return ChainAction.INSERT;
        }
        Table table = w.table;
        if (table.successor != null) {
            return ChainAction.SPLIT;
        }
        if (table != current) {
            // the slot has moved, the chain is still too long: the move has to end before the table can double again
            return ChainAction.FINISH_MIGRATION;
        }
        // a sparse table does not double for a chain: its keys collide in too many bits
        if (table.slots < MAX_SLOTS && size.get() * 8 >= table.slots) {
            return ChainAction.GROW;
        }
        // Plain volatile write. Racing threads only raise it to lengths they have seen.
        maxRecordChainLength = length + 1;
        if (logger.isFineEnabled()) {
            logger.fine("Max record chain length raised to " + (length + 1) + " with " + size.get() + " records in "
                    + table.slots + " slots");
        }
        return ChainAction.INSERT;
    }

    private void afterInsert(Walker w) {
        Table table = current;
        // The load goes above one record a slot: 16 slots grow at the 17th record.
        if (table.successor == null && size.get() > table.slots && table.slots < MAX_SLOTS) {
            grow(table);
        }
        // While a table doubles, each insert moves up to 64 slots, spreading the move over the
        // writers.
        migrate(w, MIGRATION_BATCH);
    }

    private synchronized void grow(Table table) {
        // A stale table, or one already doubling, gets no second successor.
        if (current != table || table.successor != null) {
            return;
        }
        table.successor = newTable(table.buckets * 2);
        if (logger.isFineEnabled()) {
            logger.fine("Doubling the index from " + table.slots + " slots, holding " + size.get() + " records");
        }
    }

    /**
     * Moves at most {@code budget} slots of the table being doubled; one thread moves at a time.
     *
     * @return whether no table is being doubled any more
     */
    private boolean migrate(Walker w, long budget) {
        Table table = current;
        if (table.successor == null) {
            return true;
        }
        // The flag guards migrationCursor, a plain field. A thread that loses here does not wait.
        if (!migrating.compareAndSet(false, true)) {
            return false;
        }
        try {
            // The cursor passes slots already moved by others, which fail to lock.
            for (long n = 0; n < budget && table.migrationCursor < table.slots; n++, table.migrationCursor++) {
                if (tryLockSlot(w, table, table.migrationCursor)) {
                    boolean split;
                    try {
                        split = split(w);
                    } finally {
                        unlockSlot(w);
                    }
                    if (!split) {
                        // Returning before the increment leaves the cursor on the failed slot, so
                        // it is moved again later. The slot is unlocked with its chain unchanged.
                        return false;
                    }
                }
            }
        } finally {
            migrating.set(false);
        }
        // True only once this call has made the table stop being current.
        return current != table;
    }

    /**
     * Moves the chain of the locked slot to the successor table, split in two by the bit of the
     * hash the successor adds. The slot is marked as moved when the walker unlocks it.
     *
     * @return false if a record could not be copied forward, nothing changed then
     */
    private boolean split(Walker w) {
        Table table = w.table;
        Table successor = table.successor;
        w.length = 0;
        for (long address = w.head; address != 0L; address = w.hashAndNext.value2) {
            deps.keyHashAndNext(address, w.hashAndNext);
            w.add(address, w.hashAndNext.value2, w.hashAndNext.value1);
        }
        // the low half keeps the index of the slot in the successor, the high half is a table size above
        long[] lowAddresses = new long[w.length];
        long[] lowNexts = new long[w.length];
        long[] highAddresses = new long[w.length];
        long[] highNexts = new long[w.length];
        int lows = 0;
        int highs = 0;
        for (int i = 0; i < w.length; i++) {
            // Example: 16 doubling to 32 slots. Hashes ending in 5 stay at slot 5; the others of
            // slot 5 end in 21 and go to slot 21.
            if ((w.hashes[i] & successor.mask) == w.slotIndex) {
                lowAddresses[lows] = w.addresses[i];
                lowNexts[lows++] = w.nexts[i];
            } else {
                highAddresses[highs] = w.addresses[i];
                highNexts[highs++] = w.nexts[i];
            }
        }
        Relink relink = w.relink;
        relink.begin(true, 0L);
        // Both halves are planned before the one commit, so either both chains are written or
        // neither is. Each half keeps the order of the old chain.
        long lowHead = relink.plan(lowAddresses, lowNexts, lows, 0L);
        if (lowHead < 0L) {
            return false;
        }
        long highHead = relink.plan(highAddresses, highNexts, highs, 0L);
        if (highHead < 0L || !relink.commit()) {
            return false;
        }
        // lockSlot reaches these slots only through this slot's moved mark, which appears when the
        // slot is unlocked after these writes.
        AMEM.putLongVolatile(successor.address + (w.slotIndex << 3), lowHead);
        AMEM.putLongVolatile(successor.address + ((w.slotIndex + table.slots) << 3), highHead);
        w.head = MOVED;
        // Only the thread whose increment reaches the slot count finishes, so it happens once.
        if (table.movedSlots.incrementAndGet() == table.slots) {
            finishMigration(table);
        }
        return true;
    }

    /**
     * Called by the one thread that moved the last slot of the table.
     */
    private void finishMigration(Table table) {
        // current is switched before the table is retired. Threads that had read the old table
        // still follow its moved slots until they refresh past the new version.
        current = table.successor;
        retiredTables.add(new RetiredTable(table, state.newVersion()));
        if (logger.isFineEnabled()) {
            logger.fine("Index doubled to " + table.successor.slots + " slots, holding " + size.get() + " records");
        }
    }

    private Table newestTable() {
        Table table = current;
        while (table.successor != null) {
            table = table.successor;
        }
        return table;
    }

    /**
     * Visits the next slot of the iteration, if the table has not grown past the size of the last
     * pointer meanwhile.
     *
     * @return the pointers, with one added if the table has grown
     */
    private IterationPointer[] visitNextSlot(Walker w, IterationPointer[] pointers, Visitor visitor) {
        // The size counts the table being filled, so a walk started during a doubling already
        // splits its slots by the larger size.
        int slots = (int) newestTable().slots;
        IterationPointer last = pointers[pointers.length - 1];
        if (last.getSize() == -1) {
            last.setSize(slots);
        } else if (last.getSize() != slots) {
            pointers = Arrays.copyOf(pointers, pointers.length + 1);
            // A new pointer starts above every slot; the clamp below brings it to the top slot.
            last = new IterationPointer(Integer.MAX_VALUE, slots);
            pointers[pointers.length - 1] = last;
        }
        int slotIndex = Math.min(last.getIndex(), slots - 1);
        // If the table grew meanwhile, the index stays, and the next call adds a pointer for the
        // new size.
        if (visitSlot(w, slotIndex, slots, pointers, visitor)) {
            last.setIndex(slotIndex - 1);
        }
        return pointers;
    }

    /**
     * Visits the records of the slot of a table of the given size, but those visited under an
     * earlier pointer. Before its chain has moved, the slot's records are in the chain of the
     * table being doubled, among others.
     *
     * @return false if the table has grown past the given size
     */
    private boolean visitSlot(Walker w, int slotIndex, int slots, IterationPointer[] pointers, Visitor visitor) {
        Table table = current;
        for (;;) {
            // A table larger than the size the slot was picked for means the table grew after the
            // size was taken.
            if (table.slots > slots) {
                return false;
            }
            // In a smaller table the chain holding this slot's keys is at the masked index.
            // Example: with 32 slots picked and 16 current, slot 21's keys are in slot 5's chain,
            // next to slot 5's own.
            if (tryLockSlot(w, table, slotIndex & table.mask)) {
                break;
            }
            table = table.successor;
        }
        try {
            for (long address = w.head; address != 0L; address = w.next) {
                if (!w.load(address)) {
                    throw invalidAddress();
                }
                long hash = w.keyHash(address);
                if ((hash & (slots - 1)) == slotIndex && !isVisited(hash, pointers)) {
                    visitor.visit(w, address);
                }
            }
        } finally {
            unlockSlot(w);
        }
        return true;
    }

    /**
     * A pointer stands at the next slot to visit, going down: the slots above it are visited.
     */
    private static boolean isVisited(long hash, IterationPointer[] pointers) {
        for (int i = 0; i < pointers.length - 1; i++) {
            IterationPointer pointer = pointers[i];
            // Example: a pointer of size 16 at index 9 has visited every hash whose low four bits
            // exceed 9.
            if ((hash & (pointer.getSize() - 1)) > pointer.getIndex()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The services of the partition's storage the index works with.
     */
    public interface Dependencies {

        /**
         * @return the address of {@code size} buckets of 128 bytes
         */
        long allocateBuckets(long size);

        void freeBuckets(long address, long size);

        /**
         * @return the physical address of the record, 0 if it is not in memory, -1 if the log does not know it
         */
        long physicalAddress(long logicalAddress);

        /**
         * @return the physical address of the record, 0 if it is not in the mutable region
         */
        long physicalAddressForUpdate(long logicalAddress);

        /**
         * Copies the record into the mutable region, unless it is there, without linking the copy.
         *
         * @return the address of the copy, -1 if it could not be made yet
         */
        long readRecordForUpdate(long logicalAddress);

        /**
         * Reads the record into memory, unless it is there, and has the index take the copy in its place.
         *
         * @return the address of the record in memory, -1 if the caller has to refresh and retry
         */
        long readRecordAndDoRemapping(long logicalAddress);

        byte[] readRecordFromDevice(long logicalAddress);

        boolean pinRecordForUpdate(long logicalAddress);

        void unpinRecord(long logicalAddress);

        TieredStoreRecord makeRecord(long physicalAddress, long logicalAddress);

        Map.Entry<Data, Record<Data>> newEntry(byte[] bytes);

        Map.Entry<Data, Record<Data>> newEntry(TieredStoreRecord record);

        Data newKey(byte[] record);

        /**
         * Fills the target with the key hash and the next record address of the record.
         */
        void keyHashAndNext(long logicalRecord, LongPair target);

        long keyHash(long logicalRecord, long physicalAddress);

        /**
         * Clears the record's not-reachable mark; the record must be in the mutable region.
         */
        void markAsReachable(long logicalRecord);

        /**
         * Marks the record as not reachable if it is in the mutable region.
         */
        void markAsNotReachable(long logicalRecord);

        EnterpriseSerializationService serializationService();

        TieredStoreRecordAccessor recordAccessor();

        /**
         * Called once the index has freed its buckets.
         */
        void onDispose();

        void pinSegment(int minAliveSegment);

        void unpinSegment(int minAliveSegment);

        int segmentNoOf(long logicalAddress);
    }

    /**
     * A pair of longs filled in by a dependency.
     */
    public static final class LongPair {
        public long value1;
        public long value2;
    }

    /**
     * An iteration over the records of the index. A record on the device is read into memory, and
     * the index takes the copy in its place.
     */
    public interface Iterator {
        boolean hasNext(int tidx);

        TieredStoreRecord next(int tidx);
    }

    /**
     * An iteration over on-heap copies of the entries of the index.
     */
    public interface MapEntryNoCachingIterator {
        boolean hasNext(int tidx);

        Map.Entry<Data, Record<Data>> next(int tidx);
    }

    private enum ChainAction {
        INSERT,
        /**
         * Move the slot to the doubled table, then retry.
         */
        SPLIT,
        /**
         * Double the table, then retry.
         */
        GROW,
        /**
         * Move the rest of the table being doubled, then retry.
         */
        FINISH_MIGRATION
    }

    @FunctionalInterface
    private interface Visitor {
        /**
         * @param w the walker that loaded the record last
         */
        void visit(Walker w, long address);
    }

    private static final class Table {
        final long address;
        final long buckets;
        final long slots;
        final long mask;
        final AtomicLong movedSlots = new AtomicLong();
        /**
         * The doubled table the slots move to.
         */
        volatile Table successor;
        /**
         * The next slot to move; only the thread holding the migrating flag moves it.
         */
        long migrationCursor;

        Table(long address, long buckets) {
            this.address = address;
            this.buckets = buckets;
            // Slots and mask are powers of two, since buckets are only ever doubled from 1.
            this.slots = buckets * SLOTS_PER_BUCKET;
            this.mask = slots - 1;
        }
    }

    private static final class RetiredTable {
        final Table table;
        final long version;

        RetiredTable(Table table, long version) {
            this.table = table;
            this.version = version;
        }
    }

    /**
     * The scratch of the walks of one thread: the locked slot, the path walked in its chain and the
     * record loaded last.
     */
    private final class Walker {
        Table table;
        long slotIndex;
        long slot;
        long head;

        long[] addresses = new long[INITIAL_MAX_RECORD_CHAIN_LENGTH];
        long[] nexts = new long[INITIAL_MAX_RECORD_CHAIN_LENGTH];
        long[] hashes = new long[INITIAL_MAX_RECORD_CHAIN_LENGTH];
        int length;

        long physicalAddress;
        long next;
        byte[] bytes;
        Data deviceKey;
        /**
         * The negated address handed out last for the caller to read.
         */
        long askedToRead;

        final LongPair hashAndNext = new LongPair();
        final Relink relink = new Relink();

        void add(long address, long nextAddress, long hash) {
            // The path arrays double as needed, so they hold chains longer than the initial 8.
            if (length == addresses.length) {
                addresses = Arrays.copyOf(addresses, 2 * length);
                nexts = Arrays.copyOf(nexts, 2 * length);
                hashes = Arrays.copyOf(hashes, 2 * length);
            }
            addresses[length] = address;
            nexts[length] = nextAddress;
            hashes[length++] = hash;
        }

        /**
         * Reads the record's link, from memory or from the device.
         *
         * @return false if the log does not know the address
         */
        boolean load(long address) {
            // Negative means the log does not know the address; 0 means the record is read whole
            // from the device.
            long physical = deps.physicalAddress(address);
            if (physical < 0L) {
                return false;
            }
            physicalAddress = physical;
            // The key decoded lazily belongs to the record loaded before, so it is dropped.
            deviceKey = null;
            if (physical == 0L) {
                bytes = deps.readRecordFromDevice(address);
                next = UnguardedTieredStoreRecordAccessor.getNextRecordAddress(bytes);
            } else {
                bytes = null;
                next = recordAccessor.getNextRecordAddress(address, physical);
            }
            return true;
        }

        long keyHash(long address) {
            return physicalAddress != 0L ? deps.keyHash(address, physicalAddress) : deviceKey().hash64();
        }

        boolean keyEquals(long address, Data key) {
            return physicalAddress != 0L
                    ? NativeMemoryDataUtil.equals(recordAccessor.readKeyAddress(address, physicalAddress), key)
                    : deviceKey().equals(key);
        }

        Data heapKey(long address) {
            return physicalAddress != 0L
                    ? new HeapData(deps.makeRecord(physicalAddress, address).getKey().toByteArray()) : deviceKey();
        }

        Map.Entry<Data, Record<Data>> entry(long address) {
            return physicalAddress != 0L
                    ? deps.newEntry(deps.makeRecord(physicalAddress, address)) : deps.newEntry(bytes);
        }

        private Data deviceKey() {
            if (deviceKey == null) {
                deviceKey = deps.newKey(bytes);
            }
            return deviceKey;
        }
    }

    /**
     * Links records in a given order. The links are planned first, and the copies they need are
     * made meanwhile; then, if every record to write is still in the mutable region, which the
     * allocations of the copies may have moved, they are all written at once. Otherwise nothing is
     * written and the caller retries, copying the records that have left the mutable region then.
     */
    private final class Relink {
        private boolean copying;
        private long fresh;
        private long[] writes = new long[2 * INITIAL_MAX_RECORD_CHAIN_LENGTH];
        private long[] physicalAddresses = new long[INITIAL_MAX_RECORD_CHAIN_LENGTH];
        private int writeCount;
        private long[] copies = new long[2 * INITIAL_MAX_RECORD_CHAIN_LENGTH];
        private int copyCount;

        void begin(boolean copying, long fresh) {
            this.copying = copying;
            this.fresh = fresh;
            writeCount = 0;
            copyCount = 0;
        }

        /**
         * Plans the first {@code length} records to follow each other, the last one to lead to the tail.
         *
         * @return the address the records now start at, or a negative status: -1 if a copy could
         * not be made, the negated address of a record outside the mutable region if not copying
         */
        long plan(long[] addresses, long[] nextAddresses, int length, long tail) {
            long target = tail;
            // Walks backwards, so each record's target is the one planned after it. Links already
            // right are neither written nor need a writable record: with [a, b] and b already
            // leading to the tail, only a may be written.
            for (int i = length - 1; i >= 0; i--) {
                long address = addresses[i];
                if (nextAddresses[i] != target) {
                    if (!isWritable(address)) {
                        if (!copying) {
                            // Negated, so the caller can read the record into the mutable region
                            // and retry.
                            return -address;
                        }
                        long copy = deps.readRecordForUpdate(address);
                        if (copy < 0L) {
                            return RETRY;
                        }
                        copies = add(copies, copyCount++, address, copy);
                        address = copy;
                    }
                    writes = add(writes, writeCount++, address, target);
                }
                // A copy replaces the record, so the predecessor is linked to the copy.
                target = address;
            }
            return target;
        }

        private boolean isWritable(long address) {
            return address == fresh || deps.physicalAddressForUpdate(address) != 0L;
        }

        /**
         * @return false if a record to write has left the mutable region, nothing written then
         */
        boolean commit() {
            if (physicalAddresses.length < writeCount) {
                physicalAddresses = new long[writeCount];
            }
            // Every record is checked before any is written, so a failed commit leaves the chain
            // untouched.
            for (int i = 0; i < writeCount; i++) {
                physicalAddresses[i] = deps.physicalAddressForUpdate(writes[2 * i]);
                if (physicalAddresses[i] == 0L) {
                    return false;
                }
            }
            if (fresh != 0L && deps.physicalAddressForUpdate(fresh) == 0L) {
                return false;
            }
            for (int i = 0; i < writeCount; i++) {
                recordAccessor.setNextRecordAddress(writes[2 * i], physicalAddresses[i], writes[2 * i + 1]);
            }
            for (int i = 0; i < copyCount; i++) {
                deps.markAsReachable(copies[2 * i + 1]);
                deps.markAsNotReachable(copies[2 * i]);
            }
            if (fresh != 0L) {
                deps.markAsReachable(fresh);
            }
            return true;
        }

        private long[] add(long[] pairs, int index, long first, long second) {
            // Pairs lie flat: [2i] the record or original, [2i+1] its new next or its copy.
            long[] target = 2 * index + 2 > pairs.length ? Arrays.copyOf(pairs, 2 * pairs.length) : pairs;
            target[2 * index] = first;
            target[2 * index + 1] = second;
            return target;
        }
    }

    /**
     * Iterates slot by slot, keeping the keys of the slot visited last; each key is looked up
     * again when its turn comes, so that the iteration hands out what the key has then.
     */
    private abstract class KeyIterator<T> {
        private final ArrayDeque<Data> keys = new ArrayDeque<>();
        /**
         * Index MAX_VALUE is clamped to the top slot; size -1 is set on the first visit.
         */
        private IterationPointer[] pointers = {new IterationPointer(Integer.MAX_VALUE, -1)};
        private T nextElement;

        public boolean hasNext(int tidx) {
            enter();
            Walker w = walker(tidx);
            // resolve() returns null for keys removed since their slot was visited, and the loop
            // goes on past them.
            while (nextElement == null) {
                if (!keys.isEmpty()) {
                    nextElement = resolve(tidx, w, keys.poll());
                } else if (isMoreToVisit(pointers)) {
                    // Only on-heap keys are kept. The records are looked up again under a new lock
                    // when their turn comes.
                    pointers = visitNextSlot(w, pointers, (walker, address) -> keys.add(walker.heapKey(address)));
                } else {
                    return false;
                }
            }
            return true;
        }

        public T next(int tidx) {
            if (!hasNext(tidx)) {
                throw new NoSuchElementException();
            }
            T element = nextElement;
            nextElement = null;
            return element;
        }

        /**
         * @return what the key has now, {@code null} if it has no record any more
         */
        abstract T resolve(int tidx, Walker w, Data key);
    }

    private final class RecordIterator extends KeyIterator<TieredStoreRecord> implements Iterator {

        @Override
        TieredStoreRecord resolve(int tidx, Walker w, Data key) {
            long hash = key.hash64();
            for (;;) {
                long address;
                int segmentNo;
                lockSlot(w, hash);
                try {
                    int position = checkValid(findKey(w, key, hash));
                    if (position < 0) {
                        return null;
                    }
                    address = w.addresses[position];
                    if (w.physicalAddress != 0L) {
                        return deps.makeRecord(w.physicalAddress, address);
                    }
                    // the segment stays on the device until the record is read from it
                    segmentNo = deps.segmentNoOf(address);
                    deps.pinSegment(segmentNo);
                } finally {
                    unlockSlot(w);
                }
                long inMemory;
                try {
                    // The read runs after unlocking, since having the index take the copy needs
                    // this slot's lock.
                    inMemory = deps.readRecordAndDoRemapping(address);
                } finally {
                    deps.unpinSegment(segmentNo);
                }
                if (inMemory > 0L) {
                    return deps.makeRecord(deps.physicalAddress(inMemory), inMemory);
                }
                // no room at the tail yet, or the key has moved meanwhile
                Thread.yield();
                // Refreshing lets the log make room and the retired tables be freed before the
                // retry.
                epoch.refresh(tidx);
                state.refresh(tidx);
            }
        }
    }

    private final class EntryIterator extends KeyIterator<Map.Entry<Data, Record<Data>>>
            implements MapEntryNoCachingIterator {

        @Override
        Map.Entry<Data, Record<Data>> resolve(int tidx, Walker w, Data key) {
            long hash = key.hash64();
            lockSlot(w, hash);
            try {
                int position = checkValid(findKey(w, key, hash));
                return position < 0 ? null : w.entry(w.addresses[position]);
            } finally {
                unlockSlot(w);
            }
        }
    }
}

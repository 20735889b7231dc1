/*
 * Manages an append-only log of records identified by logical addresses. The records live partly
 * in pooled in-memory pages and partly on a device, bounded by four forward-moving addresses:
 * headAddress, safeHeadAddress, readOnlyAddress and safeReadOnlyAddress. Allocation hands out tail
 * slots through the slot allocator, and each allocation or move to a new page pushes the read-only
 * and head addresses forward. The trailing safe addresses, page recycling and page flushes follow
 * later, as stages of epoch actions joined into one epoch bump. Pages that turn read-only are
 * written to the device in page order, and the contiguous flushed prefix caps how far the head may
 * go. Reads that miss memory, and updates of immutable records, copy the record to the tail and
 * rely on the caller's AddressRemapper to repoint references.
 */
package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry;
import com.hazelcast.internal.serialization.Data;
import com.hazelcast.internal.tstore.Epoch;
import com.hazelcast.internal.tstore.TStoreException;
import com.hazelcast.internal.tstore.device.ChunkAccessor;
import com.hazelcast.internal.tstore.device.Device;
import com.hazelcast.internal.tstore.device.DeviceOutOfCapacityException;
import com.hazelcast.internal.tstore.hybridlog.AddressRemapper;
import com.hazelcast.internal.tstore.hybridlog.EvictorDevice;
import com.hazelcast.internal.tstore.hybridlog.HybridLog;
import com.hazelcast.internal.tstore.hybridlog.HybridLogConfiguration;
import com.hazelcast.internal.tstore.hybridlog.HybridLogDirectAccessor;
import com.hazelcast.internal.tstore.hybridlog.HybridLogIteratorConfigurator;
import com.hazelcast.internal.tstore.hybridlog.HybridLogRegion;
import com.hazelcast.internal.tstore.hybridlog.InMemorySlotAccessor;
import com.hazelcast.internal.tstore.hybridlog.PinType;
import com.hazelcast.internal.util.ExceptionUtil;
import com.hazelcast.internal.util.Preconditions;
import com.hazelcast.internal.util.QuickMath;
import com.hazelcast.internal.util.UuidUtil;
import com.hazelcast.internal.util.collection.Long2LongHashMap;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.function.LongConsumer;

import static com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl.AddressValidationType.LAZY;
import static com.hazelcast.internal.tstore.hybridlog.impl.HybridLogImpl.AddressValidationType.STRICT;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.FLUSHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_DETACHABLE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_DETACHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_FLUSHED;
import static com.hazelcast.internal.tstore.hybridlog.impl.Pager.FLUSHED_UNTIL_PAGE_UPDATER;
import static com.hazelcast.internal.tstore.hybridlog.impl.Pager.FLUSHING_UNTIL_PAGE_UPDATER;
import static com.hazelcast.internal.util.ConcurrencyUtil.CALLER_RUNS;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.concurrent.atomic.AtomicLongFieldUpdater.newUpdater;

public class HybridLogImpl implements HybridLog {

    /**
     * True exactly when assertions are enabled for this class; it gates the per-thread WRITE-pin
     * bookkeeping, so that work runs only in assertion-enabled runs.
     */
    private static final boolean DEBUG = HybridLogImpl.class.desiredAssertionStatus();

    /**
     * Per-thread count of WRITE pins per logical address. It exists only when DEBUG is true and is
     * null otherwise, and every access to it sits behind a DEBUG check.
     */
    private static final ThreadLocal<Long2LongHashMap> MUTABLE_PINS = DEBUG ? ThreadLocal.withInitial(() -> new Long2LongHashMap(0)) : null;

    /**
     * Field updaters give compare-and-set access to the volatile fields below without atomic
     * wrapper objects; each string must match its field name exactly, because newUpdater looks the
     * field up reflectively and fails otherwise.
     */
    private static final AtomicLongFieldUpdater<HybridLogImpl> HEAD_ADDRESS_UPDATER = newUpdater(HybridLogImpl.class, "headAddress");
    private static final AtomicLongFieldUpdater<HybridLogImpl> SAFE_HEAD_ADDRESS_UPDATER = newUpdater(HybridLogImpl.class, "safeHeadAddress");
    private static final AtomicLongFieldUpdater<HybridLogImpl> READONLY_ADDRESS_UPDATER = newUpdater(HybridLogImpl.class, "readOnlyAddress");
    private static final AtomicLongFieldUpdater<HybridLogImpl> SAFE_READONLY_ADDRESS_UPDATER = newUpdater(HybridLogImpl.class,
            "safeReadOnlyAddress");
    private static final AtomicLongFieldUpdater<HybridLogImpl> LAST_ALLOCATED_ADDRESS_UPDATER = newUpdater(HybridLogImpl.class,
            "lastAllocatedAddress");
    /**
     * Moves from 0 to 1 once, in dispose; checkDisposed reads it.
     */
    private static final AtomicIntegerFieldUpdater<HybridLogImpl> DISPOSED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(HybridLogImpl.class, "disposed");
    /**
     * Counts page writes that failed and are being retried. A page's first failure raises it, and
     * a later successful retry lowers it. While it is nonzero, a long allocation stall throws
     * DeviceOutOfCapacityException instead of only warning.
     */
    private static final AtomicIntegerFieldUpdater<HybridLogImpl> PENDING_FLUSHES = AtomicIntegerFieldUpdater.newUpdater(HybridLogImpl.class, "pendingFlushes");

    /**
     * Failed allocate tries between two stuck reports: 1,048,575.
     */
    private static final long ALLOCATOR_STUCK_REPORT_THRESHOLD = 0xFFFFF;
    /**
     * Sentinel from determineNewReadOnlyAddress meaning the read-only address already reaches the
     * requested one, so there is nothing to advance.
     */
    private static final long BEYOND_READ_ONLY_ADDRESS = -1L;
    /**
     * Milliseconds, as passed to Thread.sleep, that a failed page write waits before it is written
     * again.
     */
    private static final long FLUSH_RETRY_DELAY = 1000L;

    final Pager pager;
    final Epoch epoch;
    final PagePool pagePool;
    final GuardedHybridLogDirectAccessor directAccessor;

    private final HybridLogSlotAllocator slotAllocator;
    private final ILogger logger = Logger.getLogger(HybridLogImpl.class);
    private final Device device;
    /**
     * Start of the log, equal to one page size. All four boundaries and lastAllocatedAddress start
     * here, and validity checks require a positive address, so address 0 is never a record.
     */
    private final long firstValidLogicalAddress;
    private final String id;
    private final TieredStoreWorkingSetImpl defaultWorkingSet;
    /**
     * Maps epochs to the safe head address valid in them. advanceHeadAddress prepares an entry
     * before its bump and finalizes it in the bump's consumer, and isInMemory0 and debugAddresses
     * look entries up by a thread's epoch.
     */
    private final FutureSafeHeadAddressesList futureSafeHeadAddresses;
    /**
     * Lowest address counted as in memory by the fast path of isInMemory; it only moves forward
     * and is capped by the flushed page prefix.
     */
    private volatile long headAddress;
    /**
     * Takes the head's value only when the epoch action of the head-moving bump runs, so it trails
     * headAddress. Pages between its old and new value are recycled or detached at that moment.
     */
    private volatile long safeHeadAddress;
    /**
     * Trails readOnlyAddress in the same way; addresses from here up to readOnlyAddress are what
     * regionOf reports as FUZZY.
     */
    private volatile long safeReadOnlyAddress;
    /**
     * Addresses below it lie on pages already marked read-only, because
     * determineNewReadOnlyAddress only returns the start of the page after the last page it
     * marked.
     */
    private volatile long readOnlyAddress;
    /**
     * Highest slot address handed out so far. It is the upper bound of every validity check and
     * the input of desiredReadOnlyAddress.
     */
    private volatile long lastAllocatedAddress;
    private volatile int disposed;
    private volatile int pendingFlushes;
    /**
     * Bytes kept in memory behind the tail, totalPages pages; prepareForAdvancingToNewPage aims
     * the head this far back.
     */
    private final long headLagOffset;
    /**
     * Bytes kept mutable behind the tail, mutablePages pages; desiredReadOnlyAddress subtracts it
     * from lastAllocatedAddress.
     */
    private final long readOnlyLagOffset;
    private final HybridLogImplMetrics metrics = new HybridLogImplMetrics();
    /**
     * Bumps requested through scheduleEpochBump, by the pager and by unpinning of detached pages.
     * They wait here until some thread calls bumpEpoch, which folds them all into its own bump.
     */
    private final Queue<FutureEpochBump> scheduledEpochBumps = new ConcurrentLinkedQueue<>();

    /**
     * Same as the public constructor, with a random id string.
     */
    HybridLogImpl(final HybridLogConfiguration config, final Epoch epoch, final PagePool pagePool, final Device device) {
        this(UuidUtil.newUnsecureUuidString(), config, epoch, pagePool, device);
    }

    public HybridLogImpl(final String id, final HybridLogConfiguration config, final Epoch epoch, final PagePool pagePool, final Device device) {
        // Runs before any field is set, so a bad configuration throws before the pager or the
        // allocator exists.
        validateConfig(config);

        this.id = id;
        this.epoch = epoch;
        this.pagePool = pagePool;
        this.device = device;

        // One page in: 4096 for 4096-byte pages.
        firstValidLogicalAddress = config.getPageSize();

        // The pager gets scheduleEpochBump rather than bumpEpoch, so any epoch work it requests is
        // queued and joins the next bump this log makes.
        pager = new Pager(pagePool, config, this::scheduleEpochBump, this::debugPrologue);
        directAccessor = new GuardedHybridLogDirectAccessor(this);
        // The allocator calls prepareForAdvancingToNewPage before moving the tail into a new page,
        // and that call moves the head and the read-only address along.
        slotAllocator = new HybridLogSlotAllocator(this::debugPrologue, pager, this::prepareForAdvancingToNewPage, firstValidLogicalAddress, metrics);

        headAddress = firstValidLogicalAddress;
        safeHeadAddress = firstValidLogicalAddress;
        readOnlyAddress = firstValidLogicalAddress;
        safeReadOnlyAddress = firstValidLogicalAddress;
        // The long cast keeps the product from overflowing int: 65,536 pages of 65,536 bytes is
        // 2^32 bytes, well past Integer.MAX_VALUE. With 8 pages of 4096 bytes the lag is 32,768
        // bytes.
        headLagOffset = (long) pager.totalPages * pager.pageSize;
        // With 2 mutable pages of 4096 bytes the read-only lag is 8,192 bytes.
        readOnlyLagOffset = (long) pager.mutablePages * pager.pageSize;
        // Both page counters start at the head's page, so nothing counts as flushed or closed
        // before the first page write completes.
        pager.flushedUntilPage = pager.pageOf(headAddress);
        pager.closedUntilPage = pager.pageOf(headAddress);
        lastAllocatedAddress = firstValidLogicalAddress;

        // Both helpers receive this instance before logSetup, which only reads fields assigned
        // above.
        defaultWorkingSet = new TieredStoreWorkingSetImpl(this);
        futureSafeHeadAddresses = new FutureSafeHeadAddressesList(this);
        logSetup();
    }

    @Override
    public int getMaxSupportedRecordSizeInBytes() {
        return slotAllocator.getMaxSupportedRecordSizeInBytes();
    }

    private void logSetup() {
        if (logger.isFineEnabled()) {
            // Same product as headLagOffset: every page the log may keep in memory.
            final long maxFootPrint = (long) pager.totalPages * pager.pageSize;
            logger.fine("HybridLog created with parameters:\n"
                    + " - Hybrid log ID: " + id + "\n"
                    + " - Max in-memory footprint: " + maxFootPrint + " bytes\n"
                    + " - Page size: " + pager.pageSize + " bytes\n"
                    + " - Readonly pages: " + pager.readOnlyPages + "\n"
                    + " - Mutable pages: " + pager.mutablePages + "\n"
                    + " - First valid logical address: " + pager.prettyFormat(firstValidLogicalAddress) + "\n"
                    + " - Slot allocator: " + slotAllocator.debugInfo() + "\n"
                    + " - Device: " + device.debugInfo() + "\n");
        }
    }

    private void validateConfig(HybridLogConfiguration config) {
        Preconditions.checkTrue(QuickMath.isPowerOfTwo(config.getPageSize()), "Page size must be a power of two");
        if (config.getReadOnlyPages() <= 0) {
            throw new IllegalArgumentException("The number of read-only pages should be a positive integer");
        }
        if (config.getMutablePages() <= 0) {
            throw new IllegalArgumentException("The number of mutable pages should be a positive integer");
        }
    }

    public long headAddress() {
        return headAddress;
    }

    public long safeHeadAddress() {
        return safeHeadAddress;
    }

    long safeReadOnlyAddress() {
        return safeReadOnlyAddress;
    }

    public long lastAllocatedAddress() {
        return lastAllocatedAddress;
    }

    /**
     * Moves the head toward desiredHeadAddress and returns whether this call moved it. The target
     * is capped at the start of the page after pager.flushedUntilPage and never drops below the
     * current head. Example: head in page 3, desired page 6 and flushedUntilPage 4 give the start
     * of page 5. A move also asks the read-only address to stay readOnlyPages pages above the new
     * head, and both changes share one epoch action and one bump.
     */
    boolean advanceHeadAddress(long desiredHeadAddress) {
        final long newHeadAddressCandidate = Math.min(desiredHeadAddress, pager.pageStartLogicalAddress(pager.flushedUntilPage + 1));
        final long oldHeadAddress = headAddress;
        final long newHeadAddress = Math.max(oldHeadAddress, newHeadAddressCandidate);
        // Equal means the cap or a head already past the target leaves nothing to do, and no epoch
        // work is started.
        if (newHeadAddress == oldHeadAddress) {
            return false;
        }

        // The boolean from monotonicUpdate is the method's result. The lambda receives the
        // replaced and the installed head, and all epoch work below is built from those values.
        return TStoreUtil.monotonicUpdate(this, HEAD_ADDRESS_UPDATER, newHeadAddress, (oldHeadAddressValue, newHeadAddressValue) -> {
            if (logger.isFineEnabled()) {
                logger.fine(debugPrologue() + " - Advanced head address: " + pager.prettyFormat(oldHeadAddressValue)
                        + " -> " + pager.prettyFormat(newHeadAddressValue));
            }

            // First stage: when the action runs, safeHeadAddress catches up to the new head and
            // the pages below it are recycled or detached.
            final MultiStageEpochAction epochAction = new MultiStageEpochAction(safeEpochIgnored -> {
                onPagesClosed(newHeadAddressValue);
            });
            final AddressUpdateResult readOnlyAddressUpdateResult = new AddressUpdateResult();
            // Start of the page readOnlyPages pages above the new head's page: a head in page 5
            // with 2 read-only pages asks for the start of page 7.
            final long desiredReadOnlyAddress = pager.asLogicalAddress(pager.pageOf(newHeadAddressValue) + pager.readOnlyPages, 0);
            // Adds its own stage to the same action and records the read-only move in
            // readOnlyAddressUpdateResult for the consumer below.
            advanceReadOnlyAddress(desiredReadOnlyAddress, epochAction, readOnlyAddressUpdateResult);
            // Added after the other stages, so the same action also drops future-head entries up
            // to the action's epoch.
            epochAction.addStage(this.futureSafeHeadAddresses::cleanUpToEpoch);

            // Prepared before the bump; the consumer below finalizes the entry once the bump's
            // epoch is known, and isInMemory0 calls waitUntilPreparationsDrainedFor before looking
            // entries up.
            futureSafeHeadAddresses.prepare(newHeadAddressValue);

            // The consumer gets this bump's future epoch. It finalizes the head entry for it,
            // marks each page left below the new head releasable at it, and sets mutableUntilEpoch
            // on each page that just turned read-only.
            bumpEpoch(epochAction, futureSafeEpoch -> {
                futureSafeHeadAddresses.finalizeWithEpoch(futureSafeEpoch, newHeadAddressValue);
                updateAccessibleEpoch(oldHeadAddressValue, newHeadAddressValue, futureSafeEpoch, epochAction);
                updateMutableEpoch(readOnlyAddressUpdateResult, futureSafeEpoch);
            });
        });
    }

    /**
     * Makes one epoch bump for the given action and consumer plus every bump queued by
     * scheduleEpochBump so far. Queued bumps run first and the given one last, and all of them see
     * the same thread index and epochs. With an empty queue the action and consumer go to the
     * epoch unchanged.
     */
    void bumpEpoch(Epoch.Action epochAction, LongConsumer epochConsumer) {
        final int threadIndex = epoch.getCurrentThreadIndex();
        CompositeBumpAction actions = null;
        // Polls until empty; a bump queued after the last poll waits for the next bumpEpoch call.
        for (FutureEpochBump futureEpochBump = scheduledEpochBumps.poll(); futureEpochBump != null; futureEpochBump = scheduledEpochBumps.poll()) {
            if (actions == null) {
                actions = new CompositeBumpAction();
            }
            actions.includeBump(futureEpochBump);
        }

        if (actions == null) {
            //no possible composite action
            epoch.bump(threadIndex, epochAction, epochConsumer);
        } else {
            actions.includeBump(new FutureEpochBump(epochAction, epochConsumer));
            epoch.bump(threadIndex, actions, actions);
        }
    }

    /**
     * Only queues the bump. It takes effect when some thread next calls bumpEpoch, and nothing
     * here starts that call.
     */
    void scheduleEpochBump(Epoch.Action epochAction, LongConsumer epochConsumer) {
        scheduledEpochBumps.offer(new FutureEpochBump(epochAction, epochConsumer));
    }

    /**
     * Runs in the bump's consumer. Each page from the old head's page up to, but not including,
     * the new head's page is marked releasable at futureSafeEpoch: a head moving from page 3 to
     * page 5 marks pages 3 and 4.
     */
    private void updateAccessibleEpoch(long oldHeadAddressValue, long newHeadAddressValue, long futureSafeEpoch,
                                       MultiStageEpochAction epochAction) {
        final int oldHeadPageValue = pager.pageOf(oldHeadAddressValue);
        int newHeadPageValue = pager.pageOf(newHeadAddressValue);
        for (int p = oldHeadPageValue; p < newHeadPageValue; p++) {
            PageMetadata pageMetadata = pager.pageMetadata(p);
            // Metadata slots are reused across pages, so the slot is checked to still describe
            // page p.
            assert p == pageMetadata.page();

            pager.markPageReleasable(p, futureSafeEpoch, epochAction);
        }
    }

    /**
     * Sets mutableUntilEpoch to futureSafeEpoch on each page the read-only move covered. isMutable
     * therefore still answers true for those pages to threads whose epoch is at or below that
     * value.
     */
    private void updateMutableEpoch(AddressUpdateResult readOnlyAddressUpdateResult, long futureSafeEpoch) {
        final int oldSafeReadOnlyPageValue = pager.pageOf(readOnlyAddressUpdateResult.oldAddress);
        int newSafeReadOnlyPageValue = pager.pageOf(readOnlyAddressUpdateResult.newAddress);

        for (int p = oldSafeReadOnlyPageValue; p < newSafeReadOnlyPageValue; p++) {
            final PageMetadata pageMetadata = pager.pageMetadata(p);
            assert p == pageMetadata.page() : TStoreUtil.loggingAssertMessage(logger, "Unexpected %s for page %d%n%s", pageMetadata, p, pager.debugInfo());

            pageMetadata.setMutableUntilEpoch(futureSafeEpoch);
        }
    }

    /**
     * Moves readOnlyAddress toward desiredReadOnlyAddress, marking pages read-only on the way, and
     * returns whether it moved. On a move it fills result and adds a stage to epochAction that
     * later moves safeReadOnlyAddress and starts flushes. It only registers that work, so the
     * caller still has to bump the epoch with epochAction.
     */
    private boolean advanceReadOnlyAddress(long desiredReadOnlyAddress, MultiStageEpochAction epochAction, AddressUpdateResult result) {
        final long newReadOnlyAddress = determineNewReadOnlyAddress(desiredReadOnlyAddress);
        if (newReadOnlyAddress == BEYOND_READ_ONLY_ADDRESS) {
            return false;
        }

        return TStoreUtil.monotonicUpdate(this, READONLY_ADDRESS_UPDATER, newReadOnlyAddress,
                (oldReadOnlyAddressValue, newReadOnlyAddressValue) -> {
                    result.oldAddress = oldReadOnlyAddressValue;
                    result.newAddress = newReadOnlyAddressValue;

                    // Runs as part of the epoch action, after the bump, so safeReadOnlyAddress and
                    // the flushes it starts trail readOnlyAddress.
                    epochAction.addStage(safeEpoch -> {
                        TStoreUtil.monotonicUpdate(this, SAFE_READONLY_ADDRESS_UPDATER, newReadOnlyAddressValue,
                                (oldSafeReadOnlyAddressValue, newSafeReadOnlyAddressValue) -> {
                                    if (logger.isFineEnabled()) {
                                        logger.fine(debugPrologue() + " - Advanced safe read-only address: " + pager.prettyFormat(oldSafeReadOnlyAddressValue)
                                                + " -> " + pager.prettyFormat(newSafeReadOnlyAddressValue));
                                    }
                                    onPageMarkedReadOnly(newReadOnlyAddressValue);
                                });
                    });

                    if (logger.isFineEnabled()) {
                        logger.fine(debugPrologue() + " - Advanced read-only address: " + pager.prettyFormat(oldReadOnlyAddressValue)
                                + " -> " + pager.prettyFormat(newReadOnlyAddressValue));
                    }

                });
    }

    /**
     * Marks pages read-only from the current read-only page up to, but not including, the desired
     * page, and returns the start of the page after the last marked page. Example: read-only at
     * page 3 and desired page 6 gives page 6 when pages 3, 4 and 5 are marked, and page 5 when
     * page 5 is refused. It returns BEYOND_READ_ONLY_ADDRESS when the read-only address already
     * reaches the target.
     */
    private long determineNewReadOnlyAddress(long desiredReadOnlyAddress) {
        if (logger.isFineEnabled()) {
            logger.fine(debugPrologue() + " - Attempting to set new read-only address: " + pager.prettyFormat(desiredReadOnlyAddress));
        }

        int newReadOnlyPage = pager.pageOf(desiredReadOnlyAddress);

        long determinedReadOnlyAddress;
        long readOnlyAddressCopy;
        int readOnlyPageHighWaterMark;

        do {
            readOnlyAddressCopy = readOnlyAddress;
            if (readOnlyAddressCopy >= desiredReadOnlyAddress) {
                return BEYOND_READ_ONLY_ADDRESS;
            }

            // One below the read-only page, so when no page gets marked the result equals the
            // current read-only address.
            readOnlyPageHighWaterMark = pager.pageOf(readOnlyAddressCopy) - 1;

            for (int p = readOnlyPageHighWaterMark + 1; p < newReadOnlyPage; p++) {
                if (!pager.markPageReadOnly(p)) {
                    // Stopping at the first refusal keeps every page below the returned address
                    // marked read-only.
                    break;
                }
                readOnlyPageHighWaterMark = p;
            }

            determinedReadOnlyAddress = pager.asLogicalAddress(readOnlyPageHighWaterMark + 1, 0);
            // Retry if another thread changed the read-only address in the meantime
        } while (readOnlyAddress != readOnlyAddressCopy);

        assert determinedReadOnlyAddress <= desiredReadOnlyAddress : "determinedReadOnlyAddress: "
                + pager.prettyFormat(determinedReadOnlyAddress)
                + ", desiredReadOnlyAddress: " + pager.prettyFormat(desiredReadOnlyAddress);

        return determinedReadOnlyAddress;
    }

    /**
     * Runs only inside an epoch action, as the assert checks. It raises safeHeadAddress, recycles
     * or detaches each page from the old safe head's page up to the new one's, and then records
     * that page in closedUntilPage.
     */
    private void onPagesClosed(long newSafeHeadAddress) {
        assert epoch.inEpochAction();

        TStoreUtil.monotonicUpdate(this, SAFE_HEAD_ADDRESS_UPDATER, newSafeHeadAddress,
                (oldSafeHeadAddressValue, newSafeHeadAddressValue) -> {
                    if (logger.isFineEnabled()) {
                        logger.fine(debugPrologue() + " - Advanced safe head address: " + pager.prettyFormat(oldSafeHeadAddressValue)
                                + " -> " + pager.prettyFormat(newSafeHeadAddressValue));
                    }
                    final int firstPageRecycle = pager.pageOf(oldSafeHeadAddressValue);
                    int lastPageRecycle = pager.pageOf(newSafeHeadAddressValue);
                    for (int page = firstPageRecycle; page < lastPageRecycle; page++) {
                        recycleOrDetachPage(page);
                    }

                    // Set after the loop, so closedUntilPage never passes a page before that page
                    // has been handed to the pager.
                    pager.closedUntilPage = pager.pageOf(newSafeHeadAddressValue);
                });
    }

    /**
     * Starts a flush for each read-only page not yet claimed. The compare-and-set from page-1 to
     * page admits one winner per step, and only right after its predecessor, so flushes start in
     * page order. Example: flushingUntilPage 4, flushedUntilPage 3 and new read-only page 7: pages
     * 3 and 4 fail the swap, and pages 5 and 6 are claimed and flushed.
     */
    private void onPageMarkedReadOnly(final long newReadonlyAddress) {
        int flushedUntilPage = pager.flushedUntilPage;
        int newReadonlyPage = pager.pageOf(newReadonlyAddress);
        for (int page = flushedUntilPage; page < newReadonlyPage; page++) {
            if (FLUSHING_UNTIL_PAGE_UPDATER.compareAndSet(pager, page - 1, page)) {
                // Attempt 0 marks a first write; the start time is kept across retries for the
                // page-written metric.
                flushPage(page, System.nanoTime(), 0);
            }
        }
    }

    /**
     * Skips the page when its metadata slot already holds another page; otherwise the pager
     * chooses between recycling and detaching.
     */
    private void recycleOrDetachPage(int page) {
        final PageMetadata pageMetadata = pager.pageMetadataNoDetached(page);
        if (pageMetadata.page() != page) {
            // The metadata slot no longer belongs to this page
            return;
        }

        if (logger.isFineEnabled()) {
            logger.fine(debugPrologue() + " - Recycling or detaching page " + page + " with " + pageMetadata);
        }

        pager.recycleOrDetachPage(pageMetadata);
    }

    /**
     * Throws TStoreException for an address outside the allocated range or inside a page header.
     * Addresses at or above the head are in memory at once, and older ones are judged for the
     * given thread's epoch.
     */
    @Override
    public boolean isInMemory(long logicalAddress, int threadIndex) {
        throwExceptionOnInvalidAddress(logicalAddress);
        if (logicalAddress >= headAddress) {
            return true;
        }
        return isInMemory0(logicalAddress, threadIndex);
    }

    /**
     * Same as the overload above, for the calling thread's epoch slot.
     */
    @Override
    public boolean isInMemory(long logicalAddress) {
        throwExceptionOnInvalidAddress(logicalAddress);
        if (logicalAddress >= headAddress) {
            return true;
        }
        return isInMemory0(logicalAddress, epoch.getCurrentThreadIndex());
    }

    /**
     * Decides from page metadata: the slot must still hold the page, and its accessible-until
     * epoch must be unset or not below the thread's epoch. The safe head address for that epoch is
     * looked up only to assert that the address view agrees, and pages in a detach state are
     * exempt from that assertion.
     */
    private boolean isInMemory0(long logicalAddress, int threadIndex) {
        int page = pager.pageOf(logicalAddress);

        PageMetadata pageMetadata = pager.pageMetadata(page);
        long currentEpoch = epoch.getThreadEpoch(threadIndex);

        // preread
        final long accessibleEpochBefore = pageMetadata.accessibleUntilEpoch();
        futureSafeHeadAddresses.waitUntilPreparationsDrainedFor(logicalAddress);
        long safeHeadAddressForCurrentEpoch = getSafeHeadAddressForEpoch(currentEpoch);
        // -1 means no future-head entry for this epoch, so the current safeHeadAddress stands in
        // for the comparison.
        if (safeHeadAddressForCurrentEpoch == -1L) {
            safeHeadAddressForCurrentEpoch = safeHeadAddress;
        }

        //access the data
        final boolean accessibleInCurrentEpoch = isAccessibleInCurrentEpoch(page, pageMetadata, currentEpoch);

        assertAddressVsEpochAccess(logicalAddress, currentEpoch, safeHeadAddressForCurrentEpoch, pageMetadata, accessibleInCurrentEpoch, accessibleEpochBefore);
        return accessibleInCurrentEpoch;
    }

    /**
     * Decided by the range end alone: a range ending at or above safeHeadAddress counts as in
     * memory, whatever its beginning. Pages between safeHeadAddress and headAddress are not yet
     * recycled and stay accessible to threads in older epochs.
     */
    public boolean isRangeInMemoryOnAnyThread(long rangeBeginAddress, long rangeEndAddress) {
        return rangeEndAddress >= safeHeadAddress;
    }

    /**
     * An address counts as accessible by address when it lies at or above the safe head valid for
     * the thread's epoch. accessibleEpoch is the value read before the wait in isInMemory0, shown
     * in the message so a change during the check is visible.
     */
    private void assertAddressVsEpochAccess(long logicalAddress, long currentEpoch, long safeHeadAddressForCurrentEpoch, final PageMetadata pageMetadata, final boolean accessibleInCurrentEpoch, long accessibleEpoch) {
        //test by address
        final boolean accessibleByAddress = logicalAddress >= safeHeadAddressForCurrentEpoch;

        assert accessibleInCurrentEpoch == accessibleByAddress || pageMetadata.state().isDetachState() :
                TStoreUtil.loggingAssertMessage(logger, "%s - "
                                + "logicalAddress: %s, "
                                + "accessibleInCurrentEpoch: %b, "
                                + "accessibleByAddress: %b, "
                                + "pageMetadata: %s, "
                                + "currentEpoch: %d, "
                                + "headAddress: %s, "
                                + "safeHeadAddress: %s, "
                                + "safeHeadAddressForCurrentEpoch: %s, "
                                + "accessibleUntilEpoch-before: %d",
                        debugPrologue(), pager.prettyFormat(logicalAddress),
                        accessibleInCurrentEpoch,
                        accessibleByAddress,
                        pageMetadata,
                        currentEpoch,
                        pager.prettyFormat(headAddress),
                        pager.prettyFormat(safeHeadAddress),
                        pager.prettyFormat(safeHeadAddressForCurrentEpoch),
                        accessibleEpoch);
    }

    /**
     * A page counts only while its metadata slot still belongs to it; EPOCH_NOT_KNOWN_YET means
     * there is no epoch limit yet.
     */
    private static boolean isAccessibleInCurrentEpoch(int page, final PageMetadata pageMetadata, final long currentEpoch) {
        final long accessibleUntilEpoch = pageMetadata.accessibleUntilEpoch();
        return page == pageMetadata.page() && (accessibleUntilEpoch == PageMetadata.EPOCH_NOT_KNOWN_YET || accessibleUntilEpoch >= currentEpoch);
    }


    long getSafeHeadAddressForEpoch(final long currentEpoch) {
        return futureSafeHeadAddresses.getSafeHeadAddressForEpoch(currentEpoch);
    }

    /**
     * Rejects only addresses outside the allocated range or in a page header. Mutability comes
     * from the page's mutableUntilEpoch, not from the read-only address, and the assertion checks
     * that a mutable answer never falls below safeReadOnlyAddress.
     */
    @Override
    public boolean isMutable(long logicalAddress, int threadIndex) {
        throwExceptionOnInvalidAddress(logicalAddress);

        long currentEpoch = currentThreadEpoch(threadIndex);
        int page = pager.pageOf(logicalAddress);
        PageMetadata pageMetadata = pager.pageMetadata(page);
        boolean mutable = isMutable(page, pageMetadata, currentEpoch);
        assert !mutable || logicalAddress >= safeReadOnlyAddress : String.format(
                "%s - safeReadOnlyPage: %d, currentEpoch: %d, | %b | %s",
                debugPrologue(), pager.pageOf(safeReadOnlyAddress), currentEpoch, mutable, pageMetadata);
        return mutable;
    }

    @Override
    public boolean isMutable(long logicalAddress) {
        return isMutable(logicalAddress, epoch.getCurrentThreadIndex());
    }

    /**
     * Same rule as accessibility: the slot must belong to the page, and EPOCH_NOT_KNOWN_YET means
     * it is still mutable in every epoch.
     */
    private static boolean isMutable(int page, PageMetadata pageMetadata, long currentEpoch) {
        final long mutableUntilEpoch = pageMetadata.mutableUntilEpoch();
        return page == pageMetadata.page() && (mutableUntilEpoch == PageMetadata.EPOCH_NOT_KNOWN_YET || mutableUntilEpoch >= currentEpoch);
    }

    /**
     * allocate loops on this strict check, so any slot address it rejects keeps allocate retrying.
     */
    @Override
    public boolean isValidAddress(long logicalAddress) {
        return isValidAddressInternal(logicalAddress, STRICT);
    }

    /**
     * Valid means positive, not above lastAllocatedAddress and not inside the page header. STRICT
     * also needs the address to be readable: at or above safeHeadAddress, accessible in the
     * calling thread's epoch, or held by the device. LAZY skips that part, so isInMemory and
     * isMutable decide residency themselves. With a header of H bytes, a page start plus H-1 fails
     * and a page start plus H passes.
     */
    private boolean isValidAddressInternal(long logicalAddress, final AddressValidationType validationType) {
        final boolean lazy = validationType == LAZY;
        int page = pager.pageOf(logicalAddress);
        return logicalAddress > 0
                && logicalAddress <= lastAllocatedAddress()
                && (pager.offsetOf(logicalAddress) >= PageHeaderSupport.PAGE_HEADER_SIZE)
                && (lazy
                  || logicalAddress >= safeHeadAddress
                  || isAccessibleInCurrentEpoch(page, pager.pageMetadata(page), currentThreadEpoch())
                  || device.containsLogicalAddress(logicalAddress));
    }


    /**
     * Returns -1 for an address failing the strict check, 0 for a valid address whose page is not
     * in memory, and otherwise the address in pooled page memory.
     */
    @Override
    public long asPhysicalAddress(long logicalAddress) {
        if (!isValidAddressInternal(logicalAddress, STRICT)) {
            return -1L;
        }
        if (!isInMemory(logicalAddress)) {
            return 0L;
        }
        final long physicalAddress = pager.asPhysicalAddress(logicalAddress);
        assert physicalAddress != 0L && physicalAddress != pager.offsetOf(logicalAddress)
                : TStoreUtil.loggingAssertMessage(logger, String.format("%s - Resolved %s to invalid %s with %s",
                        debugPrologue(),
                        pager.prettyFormat(logicalAddress),
                        TStoreUtil.prettyFormatPhysical(physicalAddress),
                        pager.pageMetadata(logicalAddress)
                ));
        return physicalAddress;
    }

    /**
     * Lazy check: it only rejects addresses outside (0, lastAllocatedAddress] or inside a page
     * header, and adds the device's segment details to the message.
     */
    private void throwExceptionOnInvalidAddress(long logicalAddress) {
        if (!isValidAddressInternal(logicalAddress, LAZY)) {
            throw new TStoreException(String.format("%s - Invalid address: %s, headAddress=%s, lastAllocatedAddress=%s, segmentNo: %d, alive segments: %s",
                    debugPrologue(),
                    pager.prettyFormat(logicalAddress), pager.prettyFormat(headAddress), pager.prettyFormat(lastAllocatedAddress),
                    device.segmentNoOf(logicalAddress), device.segmentsInfo()));
        }
    }

    /**
     * Makes up to three attempts and hides the allocator's codes. -1 (waiting for a page close)
     * yields and tries again, -2 (waiting for a flush) returns -3 at once, and three -1 results in
     * a row also return -3. Any other result is a slot address, so callers treat any negative
     * result as no room for now.
     */
    @Override
    public long tryAllocate(long size) {
        for (int i = 0; i < 3; i++) {
            final long result = tryAllocateInternal(size);
            if (result == -1L) {
                // nothing can be done at the moment, yield and try again
                Thread.yield();
            } else if (result == -2L) {
                // waiting for a page flush: the caller has to try again later
                return -3L;
            } else {
                assert result > 0L;
                return result;
            }
        }
        return -3L;
    }

    /**
     * Asks the allocator for a slot, raises lastAllocatedAddress on success, and then tries to
     * advance the read-only address whatever the outcome. A failed allocation can therefore still
     * move the read-only boundary and, through its epoch stage, page flushing.
     */
    private long tryAllocateInternal(long size) {
        checkDisposed();

        long logicalAddress = slotAllocator.tryAllocate((int) size);
        // The allocator's failure codes -1 and -2 lie below firstValidLogicalAddress, so this
        // bound separates slots from failures.
        boolean validLogicalAddress = isValidLogicalAddress(logicalAddress);

        if (logger.isFinestEnabled()) {
            if (validLogicalAddress) {
                final long physicalAddress = pager.asPhysicalAddress(logicalAddress);
                logger.finest(debugPrologue() + " - Allocated slot at " + slotAllocator.pager.prettyFormat(logicalAddress)
                        + " -> " + TStoreUtil.prettyFormatPhysical(physicalAddress));
            } else if (-2L == logicalAddress) {
                logger.finest(debugPrologue() + " - Unsuccessful allocation, waiting for page flush: the allocator should return later");
            } else if (-1L == logicalAddress) {
                logger.finest(debugPrologue() + " - Unsuccessful allocation, waiting for page close: the allocator should return immediately");
            }
        }

        if (validLogicalAddress) {
            // Concurrent allocations can finish out of order; only a higher address is stored.
            TStoreUtil.monotonicUpdate(this, LAST_ALLOCATED_ADDRESS_UPDATER, logicalAddress);
            if (logger.isFinestEnabled()) {
                logger.finest(debugRegions());
            }
        }

        advanceReadOnlyAddressIfNeeded();

        return logicalAddress;
    }

    /**
     * Retries until the strict validity check passes or the thread is interrupted, yielding and
     * refreshing this thread's epoch slot between tries. Every 1,048,575 failed tries it either
     * throws DeviceOutOfCapacityException, when failed page writes are being retried, or logs a
     * stuck report. The stall time is recorded once per call. An interrupt ends the loop with an
     * InterruptedException passed through ExceptionUtil.rethrow, and the interrupt flag stays set.
     */
    @Override
    public long allocate(long size) {
        long logicalAddress = tryAllocate(size);
        long tryCount = 0L;
        long lastReportedAtTry = 0L;
        boolean logged = false;
        long stallStartedNs = 0L;
        int currentThreadIndex = Integer.MIN_VALUE;
        while (!isValidAddress(logicalAddress) && !Thread.currentThread().isInterrupted()) {
            long previousTryCount = tryCount++;
            if (previousTryCount == 0L && logicalAddress == -1L) {
                // on the first failure, simply retry right away
                logicalAddress = tryAllocate(size);
                continue;
            } else if (currentThreadIndex == Integer.MIN_VALUE) {
                // The thread index is looked up only once the loop really has to wait.
                currentThreadIndex = epoch.getCurrentThreadIndex();
            }
            if (tryCount - lastReportedAtTry > ALLOCATOR_STUCK_REPORT_THRESHOLD) {
                if (PENDING_FLUSHES.get(this) != 0) {
                    throw new DeviceOutOfCapacityException(String.format("No remaining capacity on disk [device='%s', hlog='%s']",
                            device.deviceName(), id));
                }
                lastReportedAtTry = tryCount;
                warnAllocatorStuck(tryCount);
            }
            if (!logged) {
                logged = true;
                stallStartedNs = System.nanoTime();
            }
            Thread.yield();
            epoch.refresh(currentThreadIndex);
            logicalAddress = tryAllocate(size);
        }
        if (logged) {
            metrics.onAllocationStall(stallStartedNs);
        }
        if (Thread.currentThread().isInterrupted()) {
            throw ExceptionUtil.rethrow(new InterruptedException());
        }
        return logicalAddress;
    }

    /**
     * Runs only when the tail has moved the desired read-only address above the current one. The
     * epoch is bumped only if the address really moved, and the consumer then stamps
     * mutableUntilEpoch on the pages that turned read-only.
     */
    private void advanceReadOnlyAddressIfNeeded() {
        final long desiredReadOnlyAddress = desiredReadOnlyAddress();
        if (desiredReadOnlyAddress > readOnlyAddress) {
            MultiStageEpochAction epochAction = new MultiStageEpochAction();
            AddressUpdateResult readOnlyAddressUpdateResult = new AddressUpdateResult();
            if (advanceReadOnlyAddress(desiredReadOnlyAddress, epochAction, readOnlyAddressUpdateResult)) {
                bumpEpoch(epochAction, futureSafeEpoch ->
                        updateMutableEpoch(readOnlyAddressUpdateResult, futureSafeEpoch));
            }
        }
    }

    private boolean isValidLogicalAddress(long logicalAddress) {
        return logicalAddress >= firstValidLogicalAddress;
    }

    /**
     * Space in this log is not reclaimed per record here; this always throws.
     */
    @Override
    public long reallocate(long address, long currentSize, long newSize) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws, like reallocate.
     */
    @Override
    public void free(long address, long size) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the whole page, pageSize bytes, from pooled memory to the device at the page's
     * logical start. The outcome goes to finalizePageFlush on the thread that completes the write.
     * Only the first attempt marks the page flushing, and retries reuse the first start time, so
     * the metric spans all attempts. The physical range lookups throw if the page already starts
     * below the head.
     */
    private void flushPage(int page, long startPageWriteNs, int attempt) {
        int oldFlushedUntilPage = pager.flushedUntilPage;
        long physicalPageStart = pagePhysicalAddressStart(page);
        long physicalPageEnd = pagePhysicalAddressEnd(page);
        long pageLogicalAddress = pager.pageStartLogicalAddress(page);
        int writeLength = pager.pageSize;

        if (logger.isFineEnabled()) {
            String physicalStartStr = TStoreUtil.prettyFormatPhysical(physicalPageStart);
            String physicalEndStr = TStoreUtil.prettyFormatPhysical(physicalPageEnd);
            final StringBuilder sb = new StringBuilder()
                    .append(debugPrologue()).append(" - ")
                    .append("Trigger page flushing").append('\n')
                    .append("  - Hybrid log: ").append(id).append('\n')
                    .append("  - Device: ").append(device.debugInfo()).append('\n')
                    .append("  - Page: ").append(page).append('\n')
                    .append("  - Logical address range: ")
                    .append(pager.prettyFormat(pageLogicalAddress)).append(" - ").append(pager.prettyFormat(pager.pageEndLogicalAddress(page)))
                    .append('\n')
                    .append("  - Physical address range: ")
                    .append(physicalStartStr).append(" - ").append(physicalEndStr);
            logger.fine(sb.toString());
        }

        if (attempt == 0) {
            pager.markPageFlushing(page);
        }

        // A synchronous throw from writeAsync takes the same path as an asynchronous failure, so
        // it is retried as well.
        try {
            device.writeAsync(pageLogicalAddress, physicalPageStart, writeLength)
                    .whenCompleteAsync((unused, flushError) -> finalizePageFlush(page, oldFlushedUntilPage, pageLogicalAddress, flushError, startPageWriteNs, attempt),
                            CALLER_RUNS);
        } catch (Throwable throwable) {
            finalizePageFlush(page, oldFlushedUntilPage, pageLogicalAddress, throwable, startPageWriteNs, attempt);
        }
    }

    /**
     * On failure, the first attempt raises PENDING_FLUSHES and logs once; then each failure sleeps
     * FLUSH_RETRY_DELAY on the current thread and writes the page again with attempt+1. An
     * interrupt during the sleep ends the retries with the flag restored. On success after retries
     * the counter is lowered, the page is marked flushed, and flushedUntilPage moves over the
     * contiguous run of flushed pages.
     */
    private void finalizePageFlush(int page, int oldFlushedUntilPage, long pageLogicalAddress, Throwable throwable, long startPageWriteNs, int attempt) {
        if (throwable != null) {
            //retry
            if (attempt == 0) {
                PENDING_FLUSHES.incrementAndGet(this);
                logger.severe(debugPrologue() + " - Flushing page " + page + " to the device '" + device.deviceName()
                        + "' has failed. Retrying for (" + pager.prettyFormat(pageLogicalAddress) + " - "
                        + pager.prettyFormat(pager.pageEndLogicalAddress(page)) + ") address range.", throwable);
            }
            try {
                Thread.sleep(FLUSH_RETRY_DELAY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            flushPage(page, startPageWriteNs, attempt + 1);
            return;
        }

        if (attempt != 0) {
            PENDING_FLUSHES.decrementAndGet(this);
            logger.info(debugPrologue() + " - Flushing page " + page + " to the device '" + device.deviceName()
                    + "' has succeeded after " + attempt + " attempt(s).");
        }

        metrics.onPageWritten(startPageWriteNs);
        pager.markPageFlushed(page);

        int newFlushedUntilPage = pager.flushedUntilPage;

        // Only a gap-free run counts. With flushedUntilPage 5, pages 5 and 6 flushed and page 7
        // still flushing, the result is 7. If page 6 finishes before page 5, its scan stops at
        // page 5, and page 5's completion later carries the counter to 7.
        for (int p = pager.flushedUntilPage; FLUSHED == pager.pageState(p) || PINNED_FLUSHED == pager.pageState(p); p++) {
            newFlushedUntilPage = p + 1;
        }

        // A completion that scanned an older state cannot move the counter back.
        if (TStoreUtil.monotonicUpdate(pager, FLUSHED_UNTIL_PAGE_UPDATER, newFlushedUntilPage)) {
            if (logger.isFineEnabled()) {
                logger.fine(debugPrologue() + " - Advanced flushed until page: " + oldFlushedUntilPage
                        + " -> " + newFlushedUntilPage);
            }
        }
    }

    @Override
    public <P, T> T readRecordForReadOnly(long logicalAddress,
                                          InMemorySlotAccessor<P, T> slotAccessor, AddressRemapper<T> addressRemapper, byte[] buf) {
        return readRecord(logicalAddress, slotAccessor, addressRemapper, buf, false);
    }

    @Override
    public <P, T> T readRecordForUpdate(long logicalAddress,
                                        InMemorySlotAccessor<P, T> slotAccessor, AddressRemapper<T> addressRemapper, byte[] buf) {
        return readRecord(logicalAddress, slotAccessor, addressRemapper, buf, true);
    }

    /**
     * In memory, it returns the record in place, or, for an update on an immutable page, a copy at
     * the tail. Otherwise it reads the record into buf, copies it to the tail and asks the
     * remapper to point references at the copy. Only then does the old device space count as
     * garbage. A full log or a refused remap returns the accessor's retry status, and this
     * overload does not pin the new slot.
     */
    private <P, T> T readRecord(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                AddressRemapper<T> addressRemapper, byte[] buf, boolean readForUpdate) {
        checkAddress(logicalAddress);

        if (isInMemory(logicalAddress)) {
            metrics.onReadRecordHit();
            if (readForUpdate && !isMutable(logicalAddress)) {
                long newLogicalAddress = copyForUpdate(logicalAddress, slotAccessor, addressRemapper);
                // copyForUpdate reports both a full log and a refused remap with the raw retry
                // status.
                if (newLogicalAddress == slotAccessor.retryRawStatus()) {
                    return slotAccessor.retryStatus();
                }
                return slotAccessor.asEntry(slotAccessor.prepare(newLogicalAddress, this));
            }
            return slotAccessor.asEntry(slotAccessor.prepare(logicalAddress, this));
        }

        metrics.onReadRecordMiss();

        long startNs = System.nanoTime();
        final byte[] bytes = device.readRecord(logicalAddress, buf, slotAccessor);
        assert bytes.length > 0 : TStoreUtil.loggingAssertMessage(logger, "%s - Read %d bytes for %s", debugPrologue(),
                bytes.length, pager.prettyFormat(logicalAddress));
        metrics.onRecordReadFromDeviceCompleted(startNs);
        long newLogicalAddressCandidate = addReadRecordToLog(bytes, slotAccessor);
        if (newLogicalAddressCandidate == slotAccessor.retryRawStatus()) {
            //we don't have space in the hybrid log, wait until we have some and retry
            return slotAccessor.retryStatus();
        }

        T entry = slotAccessor.asEntry(slotAccessor.prepare(newLogicalAddressCandidate, this));
        // The remapper decides whether the copy becomes the record's address; its raw retry status
        // abandons this read.
        long status = addressRemapper.remap(entry, logicalAddress, newLogicalAddressCandidate);
        if (status == slotAccessor.retryRawStatus()) {
            return slotAccessor.retryStatus();
        }

        // Reached only after a successful remap, so the device bytes stay counted as live whenever
        // the move did not take effect.
        device.onGarbage(logicalAddress, bytes.length);
        return entry;
    }

    @Override
    public <P, T> T readRecordForReadOnly(long logicalAddress,
                                          InMemorySlotAccessor<P, T> slotAccessor, AddressRemapper<T> addressRemapper) {
        return readRecord(logicalAddress, slotAccessor, addressRemapper, false);
    }

    @Override
    public <P, T> T readRecordForUpdate(long logicalAddress,
                                        InMemorySlotAccessor<P, T> slotAccessor, AddressRemapper<T> addressRemapper) {
        return readRecord(logicalAddress, slotAccessor, addressRemapper, true);
    }

    /**
     * Same flow as the buffered overload, except the tail copy is WRITE-pinned while the entry is
     * prepared and remapped. The remapper's answer is also checked: any address other than the
     * copy returns the retry status instead of the entry.
     */
    private <P, T> T readRecord(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                AddressRemapper<T> addressRemapper, boolean readForUpdate) {
        checkAddress(logicalAddress);

        if (isInMemory(logicalAddress)) {
            metrics.onReadRecordHit();
            if (readForUpdate && !isMutable(logicalAddress)) {
                long newLogicalAddress = copyForUpdate(logicalAddress, slotAccessor, addressRemapper);
                if (newLogicalAddress == slotAccessor.retryRawStatus()) {
                    return slotAccessor.retryStatus();
                }
                return slotAccessor.asEntry(slotAccessor.prepare(newLogicalAddress, this));
            }
            return slotAccessor.asEntry(slotAccessor.prepare(logicalAddress, this));
        }

        metrics.onReadRecordMiss();

        long startNs = System.nanoTime();
        final byte[] bytes = device.readRecord(logicalAddress, slotAccessor);
        assert bytes.length > 0 : TStoreUtil.loggingAssertMessage(logger, "%s - Read %d bytes for %s", debugPrologue(),
                bytes.length, pager.prettyFormat(logicalAddress));
        metrics.onRecordReadFromDeviceCompleted(startNs);

        long newLogicalAddressCandidate;
        // A failed pin makes a fresh copy at a new tail slot; the earlier copy is left where it
        // is.
        do {
            newLogicalAddressCandidate = addReadRecordToLog(bytes, slotAccessor);
            if (newLogicalAddressCandidate == slotAccessor.retryRawStatus()) {
                //we don't have space in the hybrid log, wait until we have some and retry
                return slotAccessor.retryStatus();
            }
        } while (!pinAddress(newLogicalAddressCandidate, PinType.WRITE));

        final T entry;
        final long remappedAddress;
        try {
            entry = slotAccessor.asEntry(slotAccessor.prepare(newLogicalAddressCandidate, this));
            remappedAddress = addressRemapper.remap(entry, logicalAddress, newLogicalAddressCandidate);
            if (remappedAddress == slotAccessor.retryRawStatus()) {
                return slotAccessor.retryStatus();
            }
        } finally {
            unpinAddress(newLogicalAddressCandidate, PinType.WRITE);
        }

        // Counted as garbage once the remap did not ask for a retry, even when it installed an
        // address other than the copy.
        device.onGarbage(logicalAddress, bytes.length);

        if (remappedAddress != newLogicalAddressCandidate) {
            assert remappedAddress > logicalAddress || remappedAddress == 0;
            return slotAccessor.retryStatus();
        }

        return entry;
    }

    /**
     * For records not in memory: invalid or resident addresses throw IllegalArgumentException, and
     * the bytes come straight from the device without being copied into the log.
     */
    @Override
    public <P, T> byte[] readRecordFromDevice(final long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor) {
        checkAddress(logicalAddress);

        if (isInMemory(logicalAddress)) {
            throw new IllegalArgumentException(debugPrologue() + " - The requested logical address "
                    + pager.prettyFormat(logicalAddress) + " is not on device");
        }
        return device.readRecord(logicalAddress, slotAccessor);
    }

    @Override
    public <P, T> Data readRecordValue(final long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor) {
        // Same checks as readRecordFromDevice; only the value part is decoded, through the slot
        // accessor.
        checkAddress(logicalAddress);

        if (isInMemory(logicalAddress)) {
            throw new IllegalArgumentException(debugPrologue() + " - The requested logical address "
                    + pager.prettyFormat(logicalAddress) + " is not on device");
        }
        final byte[] record = device.readRecord(logicalAddress, slotAccessor);
        return slotAccessor.readValue(record);
    }

    @Override
    public byte[] readChunk(final long logicalAddress, final byte[] buf, ChunkAccessor chunkAccessor) {
        // Same checks; reads a chunk into buf through chunkAccessor.
        checkAddress(logicalAddress);

        if (isInMemory(logicalAddress)) {
            throw new IllegalArgumentException(debugPrologue() + " - The requested logical address "
                    + pager.prettyFormat(logicalAddress) + " is not on device");
        }
        return device.readChunk(logicalAddress, buf, chunkAccessor);
    }

    /**
     * Strict check that throws IllegalArgumentException; every read entry point calls it first.
     */
    private void checkAddress(final long logicalAddress) {
        if (!isValidAddressInternal(logicalAddress, STRICT)) {
            throw new IllegalArgumentException(String.format("%s - Invalid logical address: %s. "
                            + "Valid addresses are within the range defined by and "
                            + "lastAllocatedAddress=%s, segmentNo: %d, alive segments %s",
                    debugPrologue(), pager.prettyFormat(logicalAddress),
                    pager.prettyFormat(lastAllocatedAddress),
                    device.segmentNoOf(logicalAddress), device.segmentsInfo()));
        }
    }

    /**
     * If we need to modify the value of a slot allocated in the immutable space of the hybrid-log,
     * i.e. it's not in the {@link HybridLogRegion#MUTABLE} region, then we copy it to the tail.
     * As the slot is copied forth-and-back, there might be pointers which point to the old address,
     * it is the responsibility of the {@link AddressRemapper} to persist the new address of the slot and
     * update every addressable place, where the record is referenced.
     *
     * @return the new address, or the slot accessor's raw retry status
     */
    private <P, T> long copyForUpdate(long oldLogicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                      final AddressRemapper<T> addressRemapper) {
        final long oldPhysicalAddress = asPhysicalAddress(oldLogicalAddress);
        final P preparedSlot = slotAccessor.prepare(oldLogicalAddress, this);
        final int size = slotAccessor.size(preparedSlot);
        byte[] tmp = new byte[size]; // TODO: reduce allocation and copy. We could calculate the new address upfront and copy directly to the page.

        assert pager.verifyAccess(pager.pageOf(oldLogicalAddress), oldPhysicalAddress);
        GlobalMemoryAccessorRegistry.AMEM.copyToByteArray(oldPhysicalAddress, tmp, 0, size);

        final long newLogicalAddress = tryAllocate(size);
        // Any negative result, including the -3 tryAllocate returns, means no slot is free now.
        if (newLogicalAddress < 0L) {
            // slotAccessor.retryStatus() will cause that the caller signals that
            // we need to wait until there is enough space in the hybrid-log
            return slotAccessor.retryRawStatus();
        }

        final long newPhysicalAddress = asPhysicalAddress(newLogicalAddress);
        assert pager.verifyAccess(pager.pageOf(newLogicalAddress), newPhysicalAddress);
        GlobalMemoryAccessorRegistry.AMEM.copyFromByteArray(tmp, 0, newPhysicalAddress, size);

        final P newPreparedSlot = slotAccessor.prepare(newLogicalAddress, this);
        T newEntry = slotAccessor.asEntry(newPreparedSlot);

        // The remapper's result is returned as is; callers treat the raw retry status as a retry
        // and any other value as the new address.
        return addressRemapper.remap(newEntry, oldLogicalAddress, newLogicalAddress);
    }

    @Override
    public <P, T> CompletableFuture<T> readRecordAsync(long logicalAddress,
                                                       InMemorySlotAccessor<P, T> slotAccessor, AddressRemapper<T> addressRemapper) {
        return readRecordAsync(logicalAddress, slotAccessor, addressRemapper, false);
    }

    @Override
    public <P, T> CompletableFuture<T> readRecordAsyncForUpdate(long logicalAddress,
                                                                InMemorySlotAccessor<P, T> slotAccessor, AddressRemapper<T> addressRemapper) {
        return readRecordAsync(logicalAddress, slotAccessor, addressRemapper, true);
    }

    /**
     * A miss completes the future on the device's completion thread, registered on the epoch for
     * the copy to the tail, which may have to move the tail to a new page. A failed allocation
     * there completes it with the retry status rather than blocking.
     */
    private <P, T> CompletableFuture<T> readRecordAsync(long logicalAddress, InMemorySlotAccessor<P, T> slotAccessor,
                                                        AddressRemapper<T> addressRemapper, boolean readForUpdate) {
        checkAddress(logicalAddress);

        CompletableFuture<T> future = new CompletableFuture<>();

        // A hit completes the future on the calling thread before returning.
        if (isInMemory(logicalAddress)) {
            metrics.onReadRecordHit();
            if (readForUpdate && !isMutable(logicalAddress)) {
                long newLogicalAddress = copyForUpdate(logicalAddress, slotAccessor, addressRemapper);
                if (newLogicalAddress == slotAccessor.retryRawStatus()) {
                    future.complete(slotAccessor.retryStatus());
                    return future;
                }
                T entry = slotAccessor.asEntry(slotAccessor.prepare(newLogicalAddress, this));
                future.complete(entry);
                return future;
            }
            T entry = slotAccessor.asEntry(slotAccessor.prepare(logicalAddress, this));
            future.complete(entry);
            return future;
        }

        metrics.onReadRecordMiss();

        long readStartNs = System.nanoTime();
        // Runs on the thread that completes the device read, which registers with the epoch for
        // the copy and unregisters in finally.
        device.readRecordAsync(logicalAddress, slotAccessor).whenCompleteAsync((bytes, ex) -> {
            if (ex != null) {
                future.completeExceptionally(ex);
                return;
            }
            int threadIndex = epoch.register();
            try {
                // Any negative result, after tryAllocate's own three attempts, completes with the
                // retry status instead of waiting.
                long newLogicalAddressCandidate = tryAllocate(bytes.length);
                if (newLogicalAddressCandidate < 0L) {
                    //we don't have space in the hybrid log, wait until we have some and retry
                    future.complete(slotAccessor.retryStatus());
                    return;
                }

                long physicalAddress = asPhysicalAddress(newLogicalAddressCandidate);
                GlobalMemoryAccessorRegistry.AMEM.copyFromByteArray(bytes, 0, physicalAddress, bytes.length);
                T entry = slotAccessor.asEntry(slotAccessor.prepare(newLogicalAddressCandidate, this));
                long status = addressRemapper.remap(entry, logicalAddress, newLogicalAddressCandidate);
                if (status == slotAccessor.retryRawStatus()) {
                    future.complete(slotAccessor.retryStatus());
                    return;
                }

                // The metric and garbage accounting run after the future completes, so dependent
                // stages may run before them, and they are skipped on every retry or failure path.
                future.complete(entry);
                metrics.onRecordReadFromDeviceCompleted(readStartNs);
                device.onGarbage(logicalAddress, bytes.length);
            } catch (Exception exception) {
                future.completeExceptionally(exception);
            } finally {
                epoch.unregister(threadIndex);
            }
        }, CALLER_RUNS);

        return future;
    }

    /**
     * Called by the slot allocator before the tail moves into page. It aims the head headLagOffset
     * bytes behind the byte after that page's end, capped at the start of the first page not yet
     * flushed, and aims the read-only address at its lag behind the tail.
     */
    void prepareForAdvancingToNewPage(final int page) {
        long pageEndLogicalAddress = pager.pageEndLogicalAddress(page);
        final long flushedUntilLogicalAddress = pager.pageStartLogicalAddress(pager.flushedUntilPage);
        // The flushed cap keeps the head from moving past pages whose bytes have not reached the
        // device yet.
        final long desiredHeadAddress = Math.min(pageEndLogicalAddress - headLagOffset + 1, flushedUntilLogicalAddress);

        final long desiredReadOnlyAddress = desiredReadOnlyAddress();

        if (logger.isFinestEnabled()) {
            logger.finest(debugPrologue() + " - Preparing for page " + page + " by advancing\n"
                    + "  - headAddress to " + pager.prettyFormat(desiredHeadAddress) + " \n"
                    + "  - readOnlyAddress to " + pager.prettyFormat(desiredReadOnlyAddress));
        }

        // Advancing the head address also advances the read-only address;
        // if the head address did not move, advance the read-only address alone
        if (!advanceHeadAddress(desiredHeadAddress)) {
            advanceReadOnlyAddressIfNeeded();
        }
    }

    /**
     * Takes lastAllocatedAddress minus the mutable lag, masks it with pageMask and adds
     * firstValidLogicalAddress, one page size.
     */
    private long desiredReadOnlyAddress() {
        return ((lastAllocatedAddress - readOnlyLagOffset) & pager.pageMask) + firstValidLogicalAddress;
    }

    /**
     * Reads the page starting at its logical start from the device into buffer, which must hold at
     * least pageSize bytes.
     */
    void fetchPage(int page,  byte[] buffer) {
        if (buffer.length < pager.pageSize) {
            throw new IllegalArgumentException(debugPrologue() + " - The provided buffer is smaller than the size of a page");
        }
        long pageAddress = pager.asLogicalAddress(page, 0);
        device.read(pageAddress, buffer);
    }

    /**
     * Copies a record's bytes to a fresh tail slot and returns its address, or the accessor's raw
     * retry status when tryAllocate gives a negative result. The slot is not pinned here, so a
     * caller that needs it to stay resident pins it afterwards.
     */
    private <P, T> long addReadRecordToLog(final byte[] bytes, InMemorySlotAccessor<P, T> slotAccessor) {
        assert bytes.length > 0 : Arrays.toString(bytes);
        final long newLogicalAddress = tryAllocate(bytes.length);
        if (newLogicalAddress < 0) {
            // slotAccessor.retryStatus() will cause that the caller signals that
            // we need to wait until there is enough space in the hybrid-log
            return slotAccessor.retryRawStatus();
        }

        final long physicalAddress = asPhysicalAddress(newLogicalAddress);
        assert physicalAddress != 0L : "newLogicalAddress=" + newLogicalAddress;
        GlobalMemoryAccessorRegistry.AMEM.copyFromByteArray(bytes, 0, physicalAddress, bytes.length);

        return newLogicalAddress;
    }

    /**
     * Base of the page in pooled memory; a page starting below the head is refused with
     * IllegalArgumentException.
     */
    private long pagePhysicalAddressStart(final int page) {
        long pageHeadLogicalAddress = pager.asLogicalAddress(page, 0);
        if (pageHeadLogicalAddress < headAddress) {
            throw new IllegalArgumentException(debugPrologue() + " - Page " + page + " is not in the memory");
        }
        return pager.asPhysicalAddress(pageHeadLogicalAddress);
    }


    /**
     * Last byte of the page, inclusive: with 4096-byte pages, a page based at B ends at B+4095.
     * flushPage uses the value only for its log message, but the head check still applies.
     */
    private long pagePhysicalAddressEnd(final int page) {
        long pageHeadLogicalAddress = pager.asLogicalAddress(page, 0);
        if (pageHeadLogicalAddress < headAddress) {
            throw new IllegalArgumentException(debugPrologue() + " - Page " + page + " is not in the memory");
        }
        return pager.asPhysicalAddress(pageHeadLogicalAddress) + pager.pageSize - 1L;
    }

    @Override
    public void dispose() {
        // Only the first call proceeds; later calls return at once without waiting.
        if (!DISPOSED_UPDATER.compareAndSet(this, 0, 1)) {
            return;
        }

        // A page write in flight copies from its page and opens its segment file again, so the
        // pages and the device go only once it is done; a failed write is retried, not waited for.
        while (pager.flushedUntilPage <= pager.flushingUntilPage && PENDING_FLUSHES.get(this) == 0) {
            Thread.yield();
        }
        // Disposed only after the wait above, pager first, then device.
        pager.dispose();
        device.dispose();
    }

    /**
     * In this class only tryAllocateInternal calls it.
     */
    private void checkDisposed() {
        if (DISPOSED_UPDATER.get(this) != 0) {
            throw new IllegalStateException(debugPrologue()
                    + " has been disposed. It is no longer safe to issue invocations on it.");
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Prefix with the log id and epoch for every message here; the pager and the allocator receive
     * it as a supplier.
     */
    String debugPrologue() {
        return "{" + TStoreUtil.hybridLogStr(id) + "," + TStoreUtil.epochStr(epoch) + "}";
    }

    /**
     * The boundaries are read one by one, so they need not all come from the same moment.
     */
    String debugAddresses() {
        final int threadIndex = epoch.getCurrentThreadIndex();
        final long currentEpoch = epoch.getThreadEpoch(threadIndex);

        final long safeFutureHeadAddress = getSafeHeadAddressForEpoch(currentEpoch);

        return debugPrologue() + " addresses:"
                + "\n  - safeHeadAddress:      "    + pager.prettyFormat(safeHeadAddress)
                + " might update to (" + pager.prettyFormat(safeFutureHeadAddress) + ")"
                + "\n  - headAddress:          "    + pager.prettyFormat(headAddress)
                + "\n  - safeReadOnlyAddress:  "    + pager.prettyFormat(safeReadOnlyAddress)
                + "\n  - readOnlyAddress:      "    + pager.prettyFormat(readOnlyAddress)
                + "\n";
    }

    /**
     * Read-only runs from the head to the lower of the two read-only addresses, fuzzy from that
     * lower value up to readOnlyAddress, and mutable from the higher one to the end of the tail's
     * page. Each end is inclusive, hence the -1.
     */
    String debugRegions() {
        return debugPrologue() + " regions: "
                + "    \n  - Read-only: " + debugRegion(headAddress, Math.min(readOnlyAddress, safeReadOnlyAddress) - 1L)
                + "\n  - Fuzzy:     " + debugRegion(min(readOnlyAddress, safeReadOnlyAddress), readOnlyAddress - 1L)
                + "\n  - Mutable:   " + debugRegion(max(readOnlyAddress, safeReadOnlyAddress), pager.pageEndLogicalAddress(pager.pageOf(lastAllocatedAddress)))
                + "\n";
    }

    /**
     * An end not above the start prints N/A; equal read-only addresses give an empty fuzzy region.
     */
    private String debugRegion(final long regionStartAddress, final long regionEndAddress) {
        return regionEndAddress > regionStartAddress ? pager.prettyFormat(regionStartAddress) + " - " + pager.prettyFormat(regionEndAddress) : "N/A";
    }

    String debugFutureSafeHeadAddresses() {
        return futureSafeHeadAddresses.debugInfo();
    }

    /**
     * Uses headAddress, not safeHeadAddress. Below it an address is STABLE, or NIRVANA for an
     * evicting device; [head, safeReadOnly) is READ_ONLY, [safeReadOnly, readOnly) FUZZY, the rest
     * MUTABLE. Example: head 4096, safeReadOnlyAddress 12288 and readOnlyAddress 16384 put 14000
     * in FUZZY.
     */
    HybridLogRegion regionOf(final long logicalAddress) {
        if (logicalAddress < headAddress) {
            return device instanceof EvictorDevice ? HybridLogRegion.NIRVANA : HybridLogRegion.STABLE;
        } else if (logicalAddress < safeReadOnlyAddress) {
            return HybridLogRegion.READ_ONLY;
        } else if (logicalAddress < readOnlyAddress) {
            return HybridLogRegion.FUZZY;
        } else {
            return HybridLogRegion.MUTABLE;
        }
    }

    /**
     * Rounds with TStoreUtil.align8Bytes.
     */
    long align(final long logicalAddress) {
        return TStoreUtil.align8Bytes(logicalAddress);
    }

    /**
     * The class argument only fixes the type parameter; both overloads build the same configurator
     * over this log.
     */
    @Override
    public <P, T> HybridLogIteratorConfigurator<P, T> iterators(final Class<T> clazz) {
        return new HybridLogIteratorConfiguratorImpl<>(this);
    }

    @Override
    public <P, T> HybridLogIteratorConfigurator<P, T> iterators() {
        return new HybridLogIteratorConfiguratorImpl<>(this);
    }

    /**
     * READ and WRITE are the only pin types accepted; any other throws.
     */
    @Override
    public boolean pinAddress(long logicalAddress, PinType pinType) {
        switch (pinType) {
            case READ:
                return readPinAddress(logicalAddress);
            case WRITE:
                return writePinAddress(logicalAddress);
            default:
                throw new IllegalArgumentException(debugPrologue() + " - Invalid pin type: " + pinType);
        }
    }

    /**
     * Throws if the address is not in memory, then pins through the working set with a
     * page-pinning lambda. When the page's new state is PINNED_DETACHABLE or PINNED_DETACHED, the
     * lambda clears the page's accessible-until epoch.
     */
    private boolean readPinAddress(final long logicalAddress) {
        validateAddressIsInMemory(logicalAddress);
        int page = pager.pageOf(logicalAddress);

        return defaultWorkingSet.pin(logicalAddress, PinType.READ, () -> pager.pinPage(page, (oldState, newState) -> {
            PageMetadata pageMetadata = pager.pageMetadata(page);
            if (newState == PINNED_DETACHABLE || newState == PINNED_DETACHED) {
                pageMetadata.clearAccessibleUntilEpoch();
            }
        }));
    }

    /**
     * Pins the page for update rather than for reading. With assertions on, each successful WRITE
     * pin adds one to this thread's count for the address, and unpinAddress takes it back.
     */
    private boolean writePinAddress(final long logicalAddress) {
        validateAddressIsInMemory(logicalAddress);
        int page = pager.pageOf(logicalAddress);

        boolean pinned = defaultWorkingSet.pin(logicalAddress, PinType.WRITE, () -> pager.pinPageForUpdate(page));
        if (DEBUG && pinned) {
            Long2LongHashMap mutablePins = MUTABLE_PINS.get();
            long count = mutablePins.get(logicalAddress);
            assert count >= 0;
            mutablePins.put(logicalAddress, count + 1L);
        }
        return pinned;
    }

    /**
     * Throws when the address's metadata slot holds another page. The working set reports the
     * page's pin type before and after: WRITE to READ demotes the update pin and stops there, and
     * otherwise the new type must be NONE and the page is unpinned. A page in PINNED_DETACHED also
     * queues a bump that marks it releasable. Failures are logged and rethrown.
     */
    @Override
    public void unpinAddress(long logicalAddress, PinType pinType) {
        PageMetadata pageMetadata = pager.pageMetadata(logicalAddress);
        int page = pager.pageOf(logicalAddress);

        // let's make sure that the unpinning happens on a proper page,
        // and that the page metadata represents the same index as requested
        if (pageMetadata.page() != page) {
            throw new IllegalArgumentException(String.format("%s - Logical address %s could not be resolved to an in-memory page. Resolved metadata: %s",
                    debugPrologue(), pager.prettyFormat(logicalAddress), pageMetadata));
        }
        try {
            defaultWorkingSet.unpin(logicalAddress, pinType, (oldPagePinType, newPagePinType) -> {
                if (oldPagePinType == PinType.WRITE && newPagePinType == PinType.READ) {
                    pager.demoteForUpdatePin(page);
                    return;
                }
                if (pageMetadata.state() == PINNED_DETACHED) {
                    assert oldPagePinType == PinType.READ && newPagePinType == PinType.NONE : TStoreUtil.loggingAssertMessage(logger,
                            "Unexpected pin type transition: %s -> %s", oldPagePinType, newPagePinType);

                    // The release epoch is known only when some later bumpEpoch makes the queued
                    // bump, so the marking happens in its consumer.
                    MultiStageEpochAction epochAction = new MultiStageEpochAction();
                    scheduleEpochBump(epochAction, futureEpoch ->
                            pager.markPageReleasable(page, futureEpoch, epochAction, true)
                    );
                }
                assert newPagePinType == PinType.NONE : TStoreUtil.loggingAssertMessage(logger,
                        "Unexpected pin type transition: %s -> %s", oldPagePinType, newPagePinType);
                pager.unpinPage(pageMetadata);
            });
        } catch (Exception e) {
            logger.severe(String.format("Couldn't unpin page %s", pageMetadata), e);
            throw e;
        }
        // With assertions on, one WRITE count is taken back: a count of 1 removes the key, a
        // higher count drops by one, and 0 is left alone.
        if (DEBUG && pinType == PinType.WRITE) {
            Long2LongHashMap mutablePins = MUTABLE_PINS.get();
            long count = mutablePins.get(logicalAddress);
            assert count >= 0;
            if (count == 1L) {
                mutablePins.remove(logicalAddress);
            } else if (count != 0L) { //double unpinning removes everything
                mutablePins.put(logicalAddress, count - 1L);
            }
        }
   }

    @Override
    public boolean isAddressPinned(final long logicalAddress) {
        return isAddressPinned(logicalAddress, true);
    }

    /**
     * Asserts the calling thread holds no WRITE pins counted by writePinAddress; it does nothing
     * when assertions are off.
     */
    public static void assertCurrentThreadHasNoMutablePinsInstalled() {
        if (DEBUG) {
            Long2LongHashMap pins = MUTABLE_PINS.get();
            assert pins.isEmpty() : TStoreUtil.loggingAssertMessage(Logger.getLogger(HybridLogImpl.class), pins.toString());
        }
    }

    /**
     * With validate set, a metadata slot holding another page triggers validateAddressIsInMemory,
     * which throws if the address is not in memory; otherwise the working set answers directly.
     */
    boolean isAddressPinned(final long logicalAddress, boolean validate) {
        if (validate
                && pager.pageMetadata(logicalAddress).page() != pager.pageOf(logicalAddress)) {
            validateAddressIsInMemory(logicalAddress);
        }
        return defaultWorkingSet.isLogicalAddressPinned(logicalAddress);
    }

    /**
     * Goes through isInMemory, so an address outside the allocated range throws TStoreException
     * before this IllegalArgumentException is reached.
     */
    private void validateAddressIsInMemory(final long logicalAddress) {
        if (!isInMemory(logicalAddress)) {
            throw new IllegalArgumentException(String.format("%s - Logical address %s is not in the memory. Resolved metadata: %s",
                    debugPrologue(), pager.prettyFormat(logicalAddress), pager.pageMetadata(logicalAddress)));
        }
    }

    /**
     * Logs the epoch, boundaries, pager, pool and allocator state as one warning. When the system
     * property hazelcast.tstore.allocation.failOnStuck is true, it then throws TStoreException.
     */
    private void warnAllocatorStuck(final long tryCount) {
        String separator = System.lineSeparator();
        String report = "stuck in the allocate of HybridLog with id=" + getId() + separator
                + "tryCount=" + tryCount + separator
                + epoch.debugInfo() + separator
                + "headAddress page is " + pager.pageOf(headAddress) + separator
                + "headAddress page is pinned? - " + defaultWorkingSet.isPagePinned(pager.pageOf(headAddress)) + separator
                + debugAddresses() + separator
                + pager.debugInfo() + separator
                + pagePool.debugInfo() + separator
                + slotAllocator.debugInfo();
        logger.warning(report);
        if (Boolean.getBoolean("hazelcast.tstore.allocation.failOnStuck")) {
            throw new TStoreException("Stuck in the allocate of HybridLog with id=" + getId());
        }
    }

    public Device getDevice() {
        return device;
    }

    public HybridLogImplMetrics getMetrics() {
        return metrics;
    }

    public long getFirstValidLogicalAddress() {
        return firstValidLogicalAddress;
    }

    /**
     * Segment 0 starts at firstValidLogicalAddress and the others where the device says; both skip
     * the page header. With 4096-byte pages and a header of H bytes, segment 0's first entry is
     * 4096+H.
     */
    public long firstEntry(int segmentNo) {
        if (segmentNo == 0) {
            return firstValidLogicalAddress + PageHeaderSupport.PAGE_HEADER_SIZE;
        }
        return device.segmentFirstLogicalAddress(segmentNo) + PageHeaderSupport.PAGE_HEADER_SIZE;
    }

    @Override
    public HybridLogDirectAccessor accessor() {
        return directAccessor;
    }

    /**
     * Lets several queued bumps share one epoch bump: run and accept pass the same thread index
     * and epochs to each included bump, in the order they were added.
     */
    private static class CompositeBumpAction implements Epoch.Action, LongConsumer {
        private final LinkedList<FutureEpochBump> actions = new LinkedList<>();

        private void includeBump(FutureEpochBump bump) {
            actions.add(bump);
        }

        @Override
        public void run(int threadIndex, long actionEpoch) {
            for (FutureEpochBump bump : actions) {
                bump.action.run(threadIndex, actionEpoch);
            }
        }

        @Override
        public void accept(long futureEpoch) {
            for (FutureEpochBump bump : actions) {
                bump.epochConsumer.accept(futureEpoch);
            }
        }
    }

    public int getReadonlyPageCount() {
        return pager.readOnlyPages;
    }

    public int getMutablePageCount() {
        return pager.mutablePages;
    }

    private long currentThreadEpoch() {
        return currentThreadEpoch(epoch.getCurrentThreadIndex());
    }

    private long currentThreadEpoch(int threadIndex) {
        return epoch.getThreadEpoch(threadIndex);
    }


    /**
     * Filled only when the read-only address moves; otherwise both fields stay 0, and pageOf(0) to
     * pageOf(0) gives updateMutableEpoch an empty loop.
     */
    private static final class AddressUpdateResult {
        private long oldAddress = 0L;
        private long newAddress = 0L;
    }

    protected enum AddressValidationType {
        LAZY, STRICT
    }

    public String prettyFormat(long logicalAddress) {
        return pager.prettyFormat(logicalAddress);
    }

    public Epoch getEpoch() {
        return epoch;
    }
}

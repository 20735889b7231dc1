/*
 * Maps logical hybrid-log addresses, each made of a page number and an in-page offset, onto
 * physical pages taken from a PagePool, and drives each page through PageStateMachine transitions.
 * Page numbers resolve to slots in a PageMetadataStore created with the extended capacity, so the
 * slot for a page can be owned by a different page; most accessors check this first. Pages are
 * prepared and activated at the tail, pinned and unpinned by readers and writers, marked
 * read-only, flushing and flushed, then marked releasable with a future epoch. After that they are
 * recycled to a page ahead of the tail, returned to the pool, or detached. Head and tail page
 * counters only move forward here, and a count of acquired physical pages decides whether a
 * released page is reused or returned.
 */
package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.nio.Disposable;
import com.hazelcast.internal.tstore.hybridlog.HybridLogConfiguration;
import com.hazelcast.internal.tstore.hybridlog.impl.PageStateMachine.PageStateTransitionObserver;
import com.hazelcast.internal.tstore.hybridlog.impl.PageStateMachine.PinSuccessState;
import com.hazelcast.internal.util.MutableLong;
import com.hazelcast.internal.util.QuickMath;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.memory.NativeOutOfMemoryError;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import static com.hazelcast.internal.tstore.PaddingUtil.leftPadWithZero;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.NOT_BACKED;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.PINNED_FOR_UPDATE;
import static com.hazelcast.internal.tstore.hybridlog.impl.PageState.READY;
import static com.hazelcast.internal.tstore.hybridlog.impl.TStoreUtil.loggingAssertMessage;
import static com.hazelcast.internal.tstore.hybridlog.impl.TStoreUtil.monotonicUpdate;
import static com.hazelcast.internal.tstore.hybridlog.impl.TStoreUtil.prettyFormatPhysical;
import static java.util.concurrent.atomic.AtomicIntegerFieldUpdater.newUpdater;

/**
 * Manages the assignment of physical pages to logical pages of the hybrid log and drives the
 * state transitions of the pages through the {@link PageStateMachine}.
 *
 * <p>
 * A page's {@link PageState state} restricts which operations may be performed on it, such as
 * pinning, marking it read-only, flushing, releasing, recycling or detaching its physical page.
 * Releasing a page is coordinated with epoch bumps, so the physical page is only released or
 * reassigned once the epoch the page was accessible until has been reached.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
class Pager implements Disposable {
    final int pageSize;
    final int pageMask;
    final int offsetMask;
    /**
     * Pages within normal capacity. Acquired physical pages above this count are borrowed: with
     * totalPages 10, 13 acquired pages means 3 borrowed, and 8 acquired means 0.
     */
    final int totalPages;
    final int pageSizeBits;
    final int readOnlyPages;
    final int mutablePages;
    /**
     * Borrow scale times totalPages. It sizes the metadata store and bounds the number of pages
     * probed when recycling a physical page.
     */
    final int pagesCapacity;

    /**
     * Raised only when a pin ends in the PINNED success state, and lowered once for each
     * transition reported while unpinning.
     */
    final AtomicInteger pinnedPages = new AtomicInteger();
    final PageStateMachine pageStateMachine;

    /**
     * Flush and close progress, expressed as page numbers; the first two can be advanced
     * atomically through the updaters below.
     */
    volatile int flushedUntilPage;
    volatile int flushingUntilPage;
    volatile int closedUntilPage;

    /**
     * Highest activated page and one past the highest released page; in this class both are raised
     * only through monotonicUpdate.
     */
    volatile int tailPage;
    volatile int headPage;

    static final AtomicIntegerFieldUpdater<Pager> FLUSHED_UNTIL_PAGE_UPDATER =
            newUpdater(Pager.class, "flushedUntilPage");

    static final AtomicIntegerFieldUpdater<Pager> FLUSHING_UNTIL_PAGE_UPDATER =
            newUpdater(Pager.class, "flushingUntilPage");

    static final AtomicIntegerFieldUpdater<Pager> TAIL_PAGE_UPDATER =
            newUpdater(Pager.class, "tailPage");
    static final AtomicIntegerFieldUpdater<Pager> HEAD_PAGE_UPDATER =
            newUpdater(Pager.class, "headPage");

    /**
     * Offset at which pageFirstSlotAddress places the first slot, instead of offset 0.
     */
    private static final int PADDING_LOG_ADDRESS = 8;

    private final PagePool pagePool;
    private final PageMetadataStore metadataStore;
    /**
     * Physical pages taken from the pool and not yet returned; compared with totalPages to derive
     * borrowed pages.
     */
    private final AtomicInteger acquiredPages = new AtomicInteger();
    private final ScheduleEpochBumpFunction scheduleEpochBumpFn;
    private final HybridLogMessagePrologueFunction logPrologueFn;
    private final ILogger logger = Logger.getLogger(Pager.class);

    Pager(
            PagePool pagePool,
            HybridLogConfiguration config,
            ScheduleEpochBumpFunction scheduleEpochBumpFn,
            HybridLogMessagePrologueFunction logPrologueFn) {
        this.pageSize = config.getPageSize();
        this.scheduleEpochBumpFn = scheduleEpochBumpFn;
        this.logPrologueFn = logPrologueFn;
        // The masks and shift assume pageSize is a power of two: for 4096, offsetMask is 0xFFF,
        // pageMask is ~0xFFF and pageSizeBits is 12.
        this.offsetMask = pageSize - 1;
        this.readOnlyPages = config.getReadOnlyPages();
        this.mutablePages = config.getMutablePages();
        this.pagePool = pagePool;
        this.totalPages = readOnlyPages + mutablePages;
        this.pageMask = ~offsetMask;
        this.pageSizeBits = QuickMath.log2(pageSize);
        // The metadata store is created with pagesCapacity slots, so pages beyond totalPages can
        // still be tracked while physical pages are borrowed.
        this.pagesCapacity = config.getBorrowCapacityScale() * totalPages;
        this.metadataStore = new PageMetadataStore(pagesCapacity);
        // The state machine formats pages through prettyFormatPage for its own messages.
        this.pageStateMachine = new PageStateMachine(logPrologueFn, this::prettyFormatPage);
    }

    long asLogicalAddress(int page, int offset) {
        // With 12 page bits, page 3 and offset 16 give 0x3010. The widening to long happens before
        // the shift, so large page numbers don't overflow int.
        return ((long) page << pageSizeBits) | offset;
    }

    int pageOf(long logicalAddress) {
        // The int pageMask is sign-extended when combined with the long address, so the high page
        // bits survive; 0x3010 yields page 3.
        return (int) ((logicalAddress & pageMask) >> pageSizeBits);
    }

    int offsetOf(long logicalAddress) {
        // With offsetMask 0xFFF, 0x3010 yields offset 16.
        return (int) (logicalAddress & offsetMask);
    }

    int pageIndex(int page) {
        return metadataStore.pageIndex(page);
    }

    long asPhysicalAddress(long logicalAddress) {
        int page = pageOf(logicalAddress);
        int offset = offsetOf(logicalAddress);
        // Only meaningful when the slot is owned by this page and backed; pageAddress checks
        // ownership only when assertions are enabled.
        long pageAddress = pageAddress(page);
        return pageAddress + offset;
    }

    long pageAddress(int page) {
        PageMetadata meta = metadataStore.pageMetadata(page);
        assert meta.page() == page : "unexpected page";
        return meta.physicalAddress();
    }

    long pageFirstSlotAddress(int page) {
        assert verifyPage(page);
        // The first usable slot follows the padding rather than starting at offset 0.
        return asLogicalAddress(page, PADDING_LOG_ADDRESS);
    }

    /**
     * @return logic address of the last held item in the given {@code page}
     */
    long pageLastSlotAddress(int page) {
        assert verifyPage(page);
        // The last allocated offset is read from the page header in physical memory, so the page
        // must be backed.
        int lastOffset = PageHeaderSupport.readLastAllocatedOffset(pageAddress(page));
        return asLogicalAddress(page, lastOffset);
    }

    PageState pageState(int page) {
        PageMetadata pageMetadata = metadataStore.pageMetadata(page);

        // Pages share slots, so a slot owned by another page means this page has no physical
        // memory of its own.
        if (page != pageMetadata.page()) {
            return PageState.NOT_BACKED;
        }

        return pageMetadata.state();
    }

    /**
     * Assign a physical page, if need be, to the given {@code page} and mark it as
     * the tail page.
     *
     * @return true if the operation succeeds
     */
    boolean preparePage(int page) {
        PageMetadata pageMetadata = metadataStore.pageMetadata(page);
        PageState pageState = pageMetadata.state();
        // Succeeds only if the slot already owns this page in READY, or a NOT_BACKED slot gets a
        // fresh physical page; only then is the page activated. A READY slot owned by another
        // page, or any other state, fails before any call is made.
        return (pageState == READY && pageMetadata.page() == page ||
                (pageState == NOT_BACKED && assignPage(page))) && activatePage(page);
    }

    PageMetadata pageMetadata(long logicalAddress) {
        return metadataStore.pageMetadata(pageOf(logicalAddress));
    }

    PageMetadata pageMetadata(int page) {
        return metadataStore.pageMetadata(page);
    }

    PageMetadata pageMetadataNoDetached(int page) {
        return metadataStore.pageMetadataNoDetached(page);
    }

    /**
     * Assigns a physical page acquired from the page pool to the target page. If the
     * physical page can't be assigned, it is returned to the pool.
     *
     * @return true if the operation succeeds, else false
     */
    private boolean assignPage(int page) {
        PageMetadata pageMetadata = metadataStore.pageMetadata(page);
        // Holds an acquired address that could not be installed. A mutable holder is needed
        // because lambdas capture only effectively final variables.
        MutableLong addressToRelease = new MutableLong();
        return pageStateMachine.assign(page, pageMetadata,
                () -> {
                    long pagePhysicalAddress;
                    try {
                        // An allocation failure is logged and reported as a failed assignment
                        // instead of propagating.
                        pagePhysicalAddress = acquirePage();
                    } catch (NativeOutOfMemoryError e) {
                        logger.severe(logPrologueFn.prologue() + " - Unable to allocate physical page for hybrid log page " +
                                "[" + e.getMessage() + "]" + prettyFormatPage(page, pageMetadata));
                        return false;
                    }

                    // The CAS from 0 lets only one physical page be installed in the slot. If
                    // another one is already there, the new page is kept for the cleanup callback.
                    if (pageMetadata.casPhysicalAddress(0, pagePhysicalAddress)) {
                        if (logger.isFineEnabled()) {
                            logger.fine(logPrologueFn.prologue() + " - Assigned physical page at " +
                                    prettyFormatPhysical(pagePhysicalAddress) + " to back logical" +
                                    prettyFormatPage(page, pageMetadata));
                        }

                        return pageMetadata.prepareFor(page);
                    }

                    addressToRelease.value = pagePhysicalAddress;
                    return false;
                },
                () -> {
                    // Returns the page left over by a lost CAS to the pool. When allocation failed
                    // or the CAS succeeded, the value stays 0 and nothing is released.
                    if (addressToRelease.value != 0) {
                        releasePage(addressToRelease.value);
                    }
                }
        );
    }

    /**
     * Activates the given page and marks it as the tail page.
     *
     * @return true if the operation succeeds, else false
     */
    private boolean activatePage(int page) {
        PageMetadata pageMetadata = metadataStore.pageMetadata(page);
        // Ownership is checked first, so a slot taken over by another page is never activated
        // under this page number.
        boolean activated = pageMetadata.page() == page && pageStateMachine.activate(pageMetadata);
        if (activated) {
            // The tail only moves forward, so activating an older page never lowers it.
            monotonicUpdate(this, TAIL_PAGE_UPDATER, page);
        }
        return activated;
    }

    /**
     * Releases the physical page backing {@code page}, re-assigning it to a page ahead of the
     * tail if possible, or detaches the page if it is in a detaching state.
     */
    void recycleOrDetachPage(int page) {
        assert page >= 0 : loggingAssertMessage(logger, "Attempt to recycle invalid page '%d'", page);
        recycleOrDetachPage(pageMetadata(page));
    }

    boolean recycleOrDetachPage(PageMetadata pageMetadata) {
        try {
            // the physical page is only re-assigned to another page when there aren't any borrowed pages
            int borrowedPages = borrowedPages();
            boolean recycled;
            // With borrowed pages, the physical page goes back to the pool and usage shrinks
            // toward totalPages. Otherwise it may be handed to a page ahead of the tail.
            if (borrowedPages > 0) {
                recycled = releaseOrDetachPage(pageMetadata);
            } else {
                recycled = recycleOrDetachPage0(pageMetadata);
            }
            if (recycled) {
                // Retiring is finished only after a successful release transition; it pairs with
                // prepareForRetiring inside the release action.
                finishUpRetiring(pageMetadata);
            }
            return recycled;
        } catch (Exception ex) {
            // The exception is logged with its stack trace and rethrown unchanged.
            logger.severe(ex.getMessage(), ex);
            throw ex;
        }
    }

    private boolean releaseOrDetachPage(PageMetadata pageMetadata) {
        return pageStateMachine.release(pageMetadata,
                () -> {
                    // Pages in a detaching state are moved to the detached set and keep their
                    // physical memory, so the release below is skipped for them.
                    if (detachInDetachingState(pageMetadata)) {
                        return;
                    }

                    // Only pages not yet in a detached state are prepared for retiring before
                    // release.
                    if (!pageMetadata.state().isDetachedState()) {
                        prepareForRetiring(pageMetadata);
                    }
                    // Hard release: the physical page returns to the pool and the acquired-page
                    // count drops.
                    releasePage0(pageMetadata, pageMetadata.physicalAddress(), true);
                },
                (oldState, newState) -> {
                    // Clears the accessible epoch when a pinned page starts detaching. Drops the
                    // metadata from the detached set when a detached page is being released. On
                    // DETACHING to DETACHED, it schedules an epoch bump whose callback marks the
                    // page releasable in deferred mode.
                    if (oldState == PageState.PINNED_DETACHABLE && newState == PageState.PINNED_DETACHING) {
                        pageMetadata.clearAccessibleUntilEpoch();
                    } else if (newState == PageState.RELEASING_DETACHED) {
                        removeDetachedPage(pageMetadata);
                    } else if (oldState == PageState.DETACHING && newState == PageState.DETACHED) {
                        MultiStageEpochAction action = new MultiStageEpochAction();
                        scheduleEpochBumpFn.scheduleEpochBump(
                                action,
                                futureEpoch -> markPageReleasable(pageMetadata.page(), futureEpoch, action, true)
                        );
                    }
                }
        );
    }

    private void prepareForRetiring(PageMetadata pageMetadata) {
        metadataStore.prepareForRetiring(pageMetadata);
    }

    void finishUpRetiring(PageMetadata pageMetadata) {
        metadataStore.finishUpRetiring(pageMetadata);
    }

    /**
     * A soft release (hardRelease false) keeps the physical page out of the pool so the caller can
     * reuse it. A hard release of address 0 throws, because nothing backs the page. Either way,
     * releasing page 7 raises headPage to 8 unless it is already higher.
     */
    private void releasePage0(PageMetadata pageMetadata, long pagePhysicalAddress, boolean hardRelease) {
        int page = pageMetadata.page();
        if (hardRelease) {
            if (pagePhysicalAddress != 0) {
                releasePage(pagePhysicalAddress);
            } else {
                throw new IllegalArgumentException(logPrologueFn.prologue() +
                        " - Attempted to release physical page backing " + prettyFormatPage(page, pageMetadata) +
                        " with physical page address " + prettyFormatPhysical(pagePhysicalAddress));
            }
        }
        if (logger.isFineEnabled()) {
            logger.fine(logPrologueFn.prologue() + " - Released physical page at " + prettyFormatPhysical(pagePhysicalAddress) +
                    " backing logical " + prettyFormatPage(page, pageMetadata));
        }

        // move the head page past the released page
        monotonicUpdate(this, HEAD_PAGE_UPDATER, page + 1);
    }

    private boolean recycleOrDetachPage0(PageMetadata pageMetadata) {
        // The address is read before the transition, so the action and the recycling loop work
        // with the address the page had on entry.
        long pagePhysicalAddress = pageMetadata.physicalAddress();

        return pageStateMachine.release(pageMetadata,
                () -> {
                    if (detachInDetachingState(pageMetadata)) {
                        return;
                    }

                    if (!pageMetadata.state().isDetachedState()) {
                        prepareForRetiring(pageMetadata);
                    }
                    releasePage0(pageMetadata, pagePhysicalAddress, false);

                    // Resets the allocation offset in the page header, so a later owner starts
                    // with an empty page.
                    PageHeaderSupport.resetHighestAllocatedOffset(pagePhysicalAddress);
                    // try re-assign for ahead pages
                    for (int probes = 1; borrowedPages() == 0 && probes < pagesCapacity - 1; probes++) {
                        // Probes pages tail+1 onward only while nothing is borrowed; with
                        // pagesCapacity 8 it tries tail+1 through tail+6. tailPage is re-read on
                        // every probe.
                        int candidatePage = tailPage + probes;
                        PageMetadata candidatePageMetadata = metadataStore.pageMetadata(candidatePage);
                        PageState candidatePageState = candidatePageMetadata.state();
                        long candidatePagePhysicalAddress = candidatePageMetadata.physicalAddress();

                        // A NOT_BACKED candidate receives this physical address by CAS from 0 and
                        // is prepared for its own page number. The second callback logs a severe
                        // invalid-state message naming the address read from the candidate slot.
                        if (candidatePageState == NOT_BACKED && pageStateMachine.assign(candidatePage, candidatePageMetadata,
                                () -> candidatePageMetadata.casPhysicalAddress(0, pagePhysicalAddress) && candidatePageMetadata.prepareFor(candidatePage),
                                () -> {
                                    String message = logPrologueFn.prologue() +
                                            " - Invalid state, there must not be any physical page assigned to logical " +
                                            prettyFormatPage(candidatePage, candidatePageMetadata) + ", but page with physical address " +
                                            prettyFormatPhysical(candidatePagePhysicalAddress) + " is assigned";
                                    logger.severe(message, new IllegalStateException(message));
                                })) {
                            if (logger.isFineEnabled()) {
                                logger.fine(logPrologueFn.prologue() + " - Physical page at " + prettyFormatPhysical(pagePhysicalAddress) +
                                        " used to back logical " + prettyFormatPage(pageMetadata.page(), pageMetadata) +
                                        " has been re-assigned to logical " + prettyFormatPage(candidatePage, candidatePageMetadata));
                            }

                            // Recycled: the page never went back to the pool, so acquiredPages
                            // stays unchanged.
                            return;
                        }
                    }

                    // no page ahead could take over the physical page, release it
                    releasePage0(pageMetadata, pagePhysicalAddress, true);
                },
                (oldState, newState) -> {
                    // Same observer as in releaseOrDetachPage: it clears the epoch on pinned
                    // detaching, drops released detached metadata, and schedules the deferred
                    // releasable marking after detach.
                    if (oldState == PageState.PINNED_DETACHABLE && newState == PageState.PINNED_DETACHING) {
                        pageMetadata.clearAccessibleUntilEpoch();
                    } else if (newState == PageState.RELEASING_DETACHED) {
                        removeDetachedPage(pageMetadata);
                    } else if (oldState == PageState.DETACHING && newState == PageState.DETACHED) {
                        MultiStageEpochAction action = new MultiStageEpochAction();
                        scheduleEpochBumpFn.scheduleEpochBump(
                                action,
                                futureEpoch -> markPageReleasable(pageMetadata.page(), futureEpoch, action, true)
                        );
                    }
                }
        );
    }

    /**
     * Returns true only for PINNED_DETACHING and DETACHING, after moving the metadata to the
     * detached set. Success of the detach is checked only when assertions are enabled.
     */
    private boolean detachInDetachingState(PageMetadata pageMetadata) {
        if (pageMetadata.state() == PageState.PINNED_DETACHING || pageMetadata.state() == PageState.DETACHING) {
            boolean detached = metadataStore.detachPage(pageMetadata);
            assert detached : loggingAssertMessage(logger, "Couldn't detach page with metadata %s", pageMetadata);
            return true;
        }
        return false;
    }

    /**
     * Mark {@code page} as {@link PageState#READONLY read-only}.
     *
     * @param page page to be marked read-only
     * @return whether the state transition succeeded
     */
    boolean markPageReadOnly(int page) {
        assert verifyPage(page);
        // Returns the state machine's verdict; verifyPage runs only when assertions are enabled.
        return pageStateMachine.readonly(metadataStore.pageMetadata(page));
    }

    /**
     * Mark {@code page} as {@link PageState#FLUSHING flushing}.
     *
     * @param page page to be marked for flushing
     */
    void markPageFlushing(int page) {
        assert verifyPage(page);
        // Whether the flushing transition took place is not reported to the caller.
        pageStateMachine.flush(metadataStore.pageMetadata(page));
    }

    /**
     * Mark {@code page} as {@link PageState#FLUSHED flushed}.
     *
     * @param page page to be marked as flushed
     */
    void markPageFlushed(int page) {
        assert verifyPage(page);
        pageStateMachine.flushed(metadataStore.pageMetadata(page));
    }

    /**
     * Mark {@code page} as releasable, so the actual release of the page can be done.
     *
     * @param page      page to be marked as releasable
     * @param futureEpoch future epoch to set to the page so the state would not change immediately
     * @return whether the page has been marked releasable
     */
    boolean markPageReleasable(int page, long futureEpoch, MultiStageEpochAction action) {
        return markPageReleasable(page, futureEpoch, action, false);
    }

    boolean markPageReleasable(int page, long futureEpoch, MultiStageEpochAction action, boolean deferred) {
        // Deferred calls come from the epoch-bump callback scheduled after detaching. The
        // verifyPage assertion is skipped for them, and a slot owned by another page makes the
        // ownership check below return false instead of failing.
        assert deferred || verifyPage(page);

        PageMetadata pageMetadata = metadataStore.pageMetadata(page);
        if (page != pageMetadata.page()) {
            // the metadata no longer belongs to this page
            return false;
        }

        return pageStateMachine.releasable(pageMetadata,
                (oldState, newState) -> {
                    switch (newState) {
                        case MARKING_RELEASABLE:
                            // Stores the future epoch until which the page stays accessible, so
                            // the page is not released before that epoch is reached.
                            pageMetadata.setAccessibleUntilEpoch(futureEpoch);
                            break;
                        case MARKING_RELEASABLE_DETACHED:
                            pageMetadata.setAccessibleUntilEpoch(futureEpoch);
                            break;
                        case PINNED_MARKING_DETACHABLE:
                            pageMetadata.clearAccessibleUntilEpoch();
                            break;
                        case RELEASABLE_DETACHED:
                            // Adds a stage to the multi-stage action. The stage releases the
                            // detached page only if accessibleUntilEpoch still equals the stage's
                            // epoch, so a cleared or changed epoch skips the release.
                            action.addStage(actionEpoch -> {
                                if (pageMetadata.accessibleUntilEpoch() == actionEpoch) {
                                    releaseDetached(page, pageMetadata);
                                }
                            });
                            break;
                        case RELEASABLE:
                        case PINNED_DETACHABLE:
                            break;
                        default:
                            // Any other state reported here makes the marking fail with this
                            // exception.
                            throw new IllegalStateException("Unhandled state: " + newState);
                    }
                });
    }

    /**
     * Pins the requested page if permitted, returning whether the requested page is pinned.
     *
     * @return true if the page is pinned, else, false.
     */
    boolean pinPage(int page) {
        return pinPage(page, PageStateTransitionObserver.NOP_TRANSITION_OBSERVER);
    }

    /**
     * Pins the requested page if permitted, returning whether the requested page is pinned.
     *
     * @return true if the page is pinned, else, false.
     */
    boolean pinPage(int page, PageStateTransitionObserver transitionObserver) {
        assert verifyPage(page);
        PinSuccessState successState = pageStateMachine.pinPage(metadataStore.pageMetadata(page), transitionObserver);
        // Only the PINNED outcome raises the counter; other outcomes may still count as pinned for
        // the return value without changing it.
        if (successState == PinSuccessState.PINNED) {
            pinnedPages.getAndIncrement();
        }
        return successState.endsInPinnedPage();
    }

    /**
     * Pins the requested page for an update if permitted, returning whether the requested page is pinned as such.
     *
     * @return true if the page is pinned for an update, else, false.
     */
    boolean pinPageForUpdate(int page) {
        assert verifyPage(page);
        PinSuccessState successState = pageStateMachine.pinPageForUpdate(metadataStore.pageMetadata(page));
        // Same counting rule as pinPage: only a PINNED outcome raises pinnedPages.
        if (successState == PinSuccessState.PINNED) {
            pinnedPages.getAndIncrement();
        }
        return successState.endsInPinnedPage();
    }

    /**
     * Unpins the given page.
     *
     * @param page page whose pin shall be removed
     */
    void unpinPage(int page) {
        assert verifyPage(page);
        unpinPage(metadataStore.pageMetadata(page));
    }

    void unpinPage(PageMetadata pageMetadata) {
        // Lowers pinnedPages once for each transition the unpin reports.
        pageStateMachine.unpinPage(pageMetadata, (oldState, newState) -> pinnedPages.getAndDecrement());
    }

    void releaseDetached(int page, PageMetadata pageMetadata) {
        if (logger.isFineEnabled()) {
            logger.fine(logPrologueFn.prologue() + " - Releasing detached page " + page + " with " + pageMetadata);
        }

        // Goes through the usual path, which picks between returning the page to the pool and
        // reusing it, based on the borrowed count.
        recycleOrDetachPage(pageMetadata);
    }

    void demoteForUpdatePin(int page) {
        assert verifyPage(page);
        PageMetadata pageMetadata = metadataStore.pageMetadata(page);
        // Precondition: the page is pinned for update; this is checked only when assertions are
        // enabled.
        assert pageMetadata.state() == PINNED_FOR_UPDATE;
        pageStateMachine.demoteForUpdatePin(pageMetadata);
    }

    private long acquirePage() {
        // acquire may throw NativeOutOfMemoryError, and then the counter is not raised; assignPage
        // catches that error.
        long address = pagePool.acquire();
        PageHeaderSupport.resetHighestAllocatedOffset(address);
        acquiredPages.getAndIncrement();
        return address;
    }

    private void releasePage(long pagePhysicalAddress) {
        pagePool.release(pagePhysicalAddress);
        acquiredPages.getAndDecrement();
    }

    /**
     * Returns the number of physical pages currently acquired from the page pool.
     *
     * @return the number of acquired pages
     */
    int acquiredPages() {
        return acquiredPages.get();
    }

    /**
     * Returns the number of acquired physical pages beyond the capacity of the pager.
     *
     * @return the number of borrowed pages
     */
    int borrowedPages() {
        // positive only if acquired pages surpass capacity
        return Math.max(acquiredPages() - capacity(), 0);
    }

    int pinnedPages() {
        return pinnedPages.get();
    }

    /**
     * Returns the number of total pages exist in the pager. It does NOT correspond the number of allocated
     * physical pages.
     * @return the number of total pages
     */
    int capacity() {
        // Counts only read-only plus mutable pages, not the borrow-scaled pagesCapacity.
        return totalPages;
    }

    int extendedCapacity() {
        return pagesCapacity;
    }

    @Override
    public void dispose() {
        // Bypasses the state machine. Each backed slot is claimed by a CAS to 0, so its page goes
        // to the pool at most once, then the slot is forced to NOT_BACKED and uncounted.
        metadataStore.foreach(pageMetadata -> {
            long pageAddress = pageMetadata.physicalAddress();
            if (pageAddress != 0 && pageMetadata.casPhysicalAddress(pageAddress, 0)) {
                pagePool.release(pageAddress);
                pageMetadata.forceSetState(NOT_BACKED);
                acquiredPages.decrementAndGet();
            }
        });
    }

    long pageStartLogicalAddress(int page) {
        return asLogicalAddress(page, 0);
    }

    long pageEndLogicalAddress(int page) {
        // Inclusive last byte: with pageSize 4096, page 2 ends at 0x2FFF.
        return asLogicalAddress(page, (pageSize - 1));
    }

    long pagePhysicalAddressStart(int page) {
        long pageHeadLogicalAddress = asLogicalAddress(page, 0);
        return asPhysicalAddress(pageHeadLogicalAddress);
    }

    private long pagePhysicalAddressEnd(int page) {
        long pageHeadLogicalAddress = asLogicalAddress(page, 0);
        // Inclusive end, pageSize - 1 bytes past the page's physical start.
        return asPhysicalAddress(pageHeadLogicalAddress) + pageSize - 1;
    }

    String prettyFormat(long logicalAddress) {
        // Long.MAX_VALUE is printed as infinity; other addresses print as zero-padded hex with
        // their page and offset.
        if (logicalAddress != Long.MAX_VALUE) {
            return "log:0x0" + leftPadWithZero(Long.toHexString(logicalAddress), 8) +
                    "(page:" + pageOf(logicalAddress) + ",offset:" + offsetOf(logicalAddress) + ")";
        } else {
            return "log:<inf>(page:<inf>,offset:<inf>)";
        }
    }

    String prettyFormatPage(int page, PageMetadata pageMetadata) {
        return metadataStore.prettyFormatPage(pageMetadata, page);
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    String debugInfo() {
        StringBuilder sb = new StringBuilder();
        String ln = System.lineSeparator();
        String tab = "\t";

        // Head and tail are each read once, so the printed values and their slot indexes refer to
        // the same numbers.
        int headPageCopy = headPage;
        int tailPageCopy = tailPage;

        sb.append(Thread.currentThread().getName()).append(" -- Pager#debugInfo:")
                .append(ln).append(tab).append("totalPages=").append(totalPages)
                .append(ln).append(tab).append("acquiredPages=").append(acquiredPages())
                .append(ln).append(tab).append("borrowedPages=").append(borrowedPages())
                .append(ln).append(tab).append("flushedUntilPage=").append(flushedUntilPage)
                .append(ln).append(tab).append("flushingUntilPage=").append(flushingUntilPage)
                .append(ln).append(tab).append("closedUntilPage=").append(closedUntilPage)
                .append(ln).append(tab).append("pages=").append(debugPages())
                .append(ln).append(tab).append("detachedPages=").append(debugDetachedPages())
                .append(ln).append(tab).append("headPage=").append(headPageCopy)
                .append(ln).append(tab).append("tailPage=").append(tailPageCopy)
                .append(ln).append(tab).append("index of headPage=").append(pageIndex(headPageCopy))
                .append(tab).append("index of tailPage=").append(pageIndex(tailPageCopy))
                .append(ln);
        return sb.toString();
    }

    private String debugPages() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        metadataStore.foreach((pageMetadata, ordinal) -> {
            // A separator precedes every entry after ordinal 0.
            if (ordinal.intValue() != 0) {
                sb.append(",\n\t\t   ");
            }
            sb.append(ordinal).append(":\t").append(pageMetadata);
        });
        sb.append(']');
        return sb.toString();
    }

    private String debugDetachedPages() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        metadataStore.foreachDetached((pageMetadata, first) -> {
            // A separator precedes every detached entry except the first.
            if (!first) {
                sb.append(",\n\t\t   ");
            }
            sb.append(pageMetadata);
        });
        sb.append(']');
        return sb.toString();
    }

    boolean verifyPage(int page) {
        // Returns true so it can sit inside assert. A slot owned by another page is logged with a
        // stack trace and a debug dump, then reported as IllegalArgumentException.
        PageMetadata pageMetadata = metadataStore.pageMetadata(page);
        int pageFromMetadata = pageMetadata.page();
        if (page != pageFromMetadata) {
            String message = logPrologueFn.prologue() + " - Illegal attempt to access " + prettyFormatPage(page, pageMetadata) + " " + debugInfo();
            logger.severe(message, new RuntimeException("Just for logging"));
            throw new IllegalArgumentException(message);
        }
        return true;
    }

    boolean verifyAccess(int page, long physicalAddress) {
        // Unlike most callers, this runs verifyPage outside assert, so ownership is checked even
        // with assertions disabled.
        verifyPage(page);
        PageMetadata pageMetadata = metadataStore.pageMetadata(page);
        long pagePhysicalAddressStart = pagePhysicalAddressStart(page);
        long pagePhysicalAddressEnd = pagePhysicalAddressEnd(page);

        // A start of 0 means the slot has no physical page behind it.
        if (pagePhysicalAddressStart == 0) {
            String message = logPrologueFn.prologue() + "- attempted to access " + prettyFormatPage(page, pageMetadata) +
                    " with " + prettyFormatPhysical(physicalAddress) + ", but the given page is not backed" +
                    " with physical memory";
            logger.severe(message);
            throw new IllegalArgumentException(message);
        } else if (physicalAddress < pagePhysicalAddressStart || physicalAddress > pagePhysicalAddressEnd) {
            String message = logPrologueFn.prologue() + " - attempted to access " + prettyFormatPage(page, pageMetadata) +
                    " with " + prettyFormatPhysical(physicalAddress) + ", but the given address is not within the " +
                    "address range of the page";
            logger.severe(message);
            throw new IllegalArgumentException(message);
        }
        return true;
    }

    boolean removeDetachedPage(PageMetadata pageMetadata) {
        // Delegates to the metadata store; the release observers call it when a detached page
        // enters RELEASING_DETACHED.
        return metadataStore.removeDetachedPage(pageMetadata);
    }
}

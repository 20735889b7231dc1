package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Metadata for a single memory page (not disk page)
 * Holds information about pages, their state as pointers to their memory location, which page they are representing
 * right now, etc ...
 */
class PageMetadata {
    static final int PAGE_UNSET = -1;
    static final long EPOCH_NOT_KNOWN_YET = -1L;

    /**
     * Field updaters give CAS on the volatile fields without a separate atomic object per field.
     */
    private static final AtomicIntegerFieldUpdater<PageMetadata> PAGE_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(PageMetadata.class, "page");
    private static final AtomicLongFieldUpdater<PageMetadata> PHYSICAL_ADDRESS_UPDATER =
            AtomicLongFieldUpdater.newUpdater(PageMetadata.class, "physicalAddress");
    private static final AtomicLongFieldUpdater<PageMetadata> ACCESSIBLE_UNTIL_EPOCH_UPDATER =
            AtomicLongFieldUpdater.newUpdater(PageMetadata.class, "accessibleUntilEpoch");
    private static final AtomicLongFieldUpdater<PageMetadata> MUTABLE_UNTIL_EPOCH_UPDATER =
            AtomicLongFieldUpdater.newUpdater(PageMetadata.class, "mutableUntilEpoch");

    private final AtomicReference<PageState> stateRef = new AtomicReference<PageState>(PageState.NOT_BACKED);

    private volatile int page = PAGE_UNSET;
    private volatile long physicalAddress = 0L;

    private volatile long accessibleUntilEpoch = EPOCH_NOT_KNOWN_YET;
    private volatile long mutableUntilEpoch = EPOCH_NOT_KNOWN_YET;

    private final PagePinnedOffsets pinnedOffsets = new PagePinnedOffsets();

    private final ILogger logger = Logger.getLogger(PageMetadata.class);

    PageMetadata() {
    }

    PageMetadata(int page) {
        this.page = page;
    }

    /**
     * Prepares the metadata for the given page unless it is already prepared for another page
     *
     * @param page new page to be assigned
     * @return true - if the {@link #page} of this metadata was changed
     */
    boolean prepareFor(int page) {
        // Succeeds only when the metadata is unassigned, so two threads cannot claim it for
        // different pages.
        return PAGE_UPDATER.compareAndSet(this, PAGE_UNSET, page);
    }

    /**
     * Unassigns a page and metadata properties and makes it ready for another assignment
     *
     * @return true - if this call released the page
     */
    boolean release() {
        // Pinned offsets must be unpinned first; releasing a pinned page would drop their pins.
        assert !pinnedOffsets.isAnyOffsetPinned() : TStoreUtil.loggingAssertMessage(logger, "Releasing pinned %s", this);

        int pageLocalCopy = page;
        // Only the thread that wins the CAS from the observed page to PAGE_UNSET clears the
        // fields; concurrent callers get false.
        boolean released = pageLocalCopy != PAGE_UNSET && PAGE_UPDATER.compareAndSet(this, pageLocalCopy, PAGE_UNSET);
        if (!released) {
            return false;
        }

        if (logger.isFinestEnabled()) {
            logger.finest("Releasing " + this);
        }

        // The state is left as it is; reset requires NOT_BACKED and is the method that sets it.
        page = PAGE_UNSET;
        physicalAddress = 0L;
        accessibleUntilEpoch = EPOCH_NOT_KNOWN_YET;
        mutableUntilEpoch = EPOCH_NOT_KNOWN_YET;

        pinnedOffsets.clear();

        return true;
    }

    void reset() {
        // Unlike release, reset does not touch the pinned offsets and does not use CAS.
        assert state() == PageState.NOT_BACKED : TStoreUtil.loggingAssertMessage(logger, "PageMetadata is in unexpected state: %s", this);

        if (logger.isFinestEnabled()) {
            logger.finest("Resetting " + this);
        }

        page = PAGE_UNSET;
        stateRef.set(PageState.NOT_BACKED);
        physicalAddress = 0L;

        accessibleUntilEpoch = EPOCH_NOT_KNOWN_YET;
        mutableUntilEpoch = EPOCH_NOT_KNOWN_YET;
    }

    int page() {
        return page;
    }

    long physicalAddress() {
        return physicalAddress;
    }

    PageState state() {
        return stateRef.get();
    }

    /**
     * The epoch until which this page is accessible by read operations
     */
    long accessibleUntilEpoch() {
        return accessibleUntilEpoch;
    }

    /**
     * Sets the epoch until which this page will be accessible by readers, unless it is already set
     *
     * @see #accessibleUntilEpoch()
     */
    boolean setAccessibleUntilEpoch(long accessibleUntilEpoch) {
        // The mutable epoch must be set first and must be earlier than the accessible epoch, so a
        // page becomes read-only before it stops being readable.
        assert (mutableUntilEpoch != EPOCH_NOT_KNOWN_YET && mutableUntilEpoch < accessibleUntilEpoch)
                : TStoreUtil.loggingAssertMessage(logger,
                "Unexpected state when setting accessibleUntilEpoch %d in %s", accessibleUntilEpoch, this);

        // Only the first value is kept; later calls return false until clearAccessibleUntilEpoch.
        return casAccessibleUntilEpoch(EPOCH_NOT_KNOWN_YET, accessibleUntilEpoch);
    }

    /**
     * The epoch once arrived, this page will become read only for all readers
     *
     * @return epoch until which page will be considered as mutable
     */
    long mutableUntilEpoch() {
        return mutableUntilEpoch;
    }

    boolean casAccessibleUntilEpoch(long oldAccessibleUntilEpoch, long accessibleUntilEpoch) {
        return ACCESSIBLE_UNTIL_EPOCH_UPDATER.compareAndSet(this, oldAccessibleUntilEpoch, accessibleUntilEpoch);
    }

    void clearAccessibleUntilEpoch() {
        accessibleUntilEpoch = EPOCH_NOT_KNOWN_YET;
    }

    /**
     * Sets the epoch when this page will become non mutable and therefore read only, unless it is already set.
     */
    boolean setMutableUntilEpoch(long mutableUntilEpoch) {
        // The mutable epoch is only set while no accessible epoch exists, which enforces the order
        // mutable then accessible.
        assert accessibleUntilEpoch == EPOCH_NOT_KNOWN_YET
                : TStoreUtil.loggingAssertMessage(logger,
                "Unexpected state when setting mutableUntilEpoch %d in %s", mutableUntilEpoch, this);

        return MUTABLE_UNTIL_EPOCH_UPDATER.compareAndSet(this, EPOCH_NOT_KNOWN_YET, mutableUntilEpoch);
    }

    boolean casState(PageState expectedState, PageState newState) {
        return stateRef.compareAndSet(expectedState, newState);
    }

    void forceSetState(PageState newState) {
        stateRef.set(newState);
    }

    boolean casPhysicalAddress(long expectedAddress, long newAddress) {
        return PHYSICAL_ADDRESS_UPDATER.compareAndSet(this, expectedAddress, newAddress);
    }

    void clearPhysicalAddress() {
        PHYSICAL_ADDRESS_UPDATER.set(this, 0L);
    }

    PagePinnedOffsets pinnedOffsets() {
        return pinnedOffsets;
    }

    @Override
    public String toString() {
        return "PageMetadata{"
                + "instance=" + "inst:0x0" + Integer.toHexString(System.identityHashCode(this))
                + ", page=" + toPageStr()
                + ", physicalAddress=" + TStoreUtil.prettyFormatPhysical(physicalAddress)
                + ", state=" + stateRef.get()
                + ", accessibleUntilEpoch=" + epochStr(accessibleUntilEpoch)
                + ", mutableUntilEpoch=" + epochStr(mutableUntilEpoch)
                + ", pagePinType=" + pinnedOffsets.pagePinType() + '}';
    }

    private Object toPageStr() {
        // page is read once so the check and the returned value match under concurrent release.
        int pageCopy = page;
        return pageCopy == PAGE_UNSET ? "FREE" : pageCopy;
    }

    static String epochStr(long epoch) {
        return epoch == EPOCH_NOT_KNOWN_YET ? "N/A" : Long.toString(epoch);
    }
}

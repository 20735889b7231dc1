package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.hybridlog.PinType;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * The pinned addresses of a hybrid log. Pins are counted per offset of a page, and the page
 * itself is pinned, or unpinned, only when the pin type of the page changes. The page's
 * {@link PagePinnedOffsets} serve as the lock, so that the pin type of a page and the pin state of
 * the page change together.
 */
class TieredStoreWorkingSetImpl {
    private final HybridLogImpl log;

    TieredStoreWorkingSetImpl(HybridLogImpl log) {
        this.log = log;
    }

    /**
     * Pins the given address.
     *
     * @param pinPage pins the page; called only when the pin type of the page rises
     * @return false if the page could not be pinned, in which case the address is not pinned
     */
    boolean pin(long logicalAddress, PinType pinType, BooleanSupplier pinPage) {
        PagePinnedOffsets pinnedOffsets = pinnedOffsets(logicalAddress);
        // The page's pin type is read, the page pinned and the offset counted under one lock, so
        // two threads cannot both see the type as low and pin the page twice.
        synchronized (pinnedOffsets) {
            PinType pagePinType = pinnedOffsets.pagePinType();
            // The page is pinned only when the requested type ranks above the page's current one.
            // If that fails, nothing is counted, so there is nothing to undo.
            if (pinType.compareTo(pagePinType) > 0 && !pinPage.getAsBoolean()) {
                return false;
            }
            pinnedOffsets.pin(log.pager.offsetOf(logicalAddress), pinType);
            return true;
        }
    }

    /**
     * Removes a pin of the given address.
     *
     * @param onPagePinTypeChange called with the old and the new pin type of the page, when it changes
     * @throws IllegalStateException if the address holds no such pin
     */
    void unpin(long logicalAddress, PinType pinType, BiConsumer<PinType, PinType> onPagePinTypeChange) {
        PagePinnedOffsets pinnedOffsets = pinnedOffsets(logicalAddress);
        synchronized (pinnedOffsets) {
            PinType oldPagePinType = pinnedOffsets.pagePinType();
            pinnedOffsets.unpin(log.pager.offsetOf(logicalAddress), pinType);
            PinType newPagePinType = pinnedOffsets.pagePinType();
            // The callback runs under the page's lock, so changes of page pin state keep the order
            // of the pin type changes.
            if (oldPagePinType != newPagePinType) {
                onPagePinTypeChange.accept(oldPagePinType, newPagePinType);
            }
        }
    }

    boolean isLogicalAddressPinned(long logicalAddress) {
        PageMetadata pageMetadata = log.pager.pageMetadata(logicalAddress);
        // The metadata reached through the address may belong to another page. Its pins then say
        // nothing of this address.
        return pageMetadata.page() == log.pager.pageOf(logicalAddress)
                && pageMetadata.pinnedOffsets().isOffsetPinned(log.pager.offsetOf(logicalAddress));
    }

    boolean isPagePinned(int page) {
        PageMetadata pageMetadata = log.pager.pageMetadata(page);
        return pageMetadata.page() == page && pageMetadata.pinnedOffsets().isAnyOffsetPinned();
    }

    private PagePinnedOffsets pinnedOffsets(long logicalAddress) {
        return log.pager.pageMetadata(logicalAddress).pinnedOffsets();
    }
}

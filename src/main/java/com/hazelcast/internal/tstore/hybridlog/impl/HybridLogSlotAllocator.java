package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.function.IntConsumer;

import static com.hazelcast.internal.tstore.hybridlog.impl.PageHeaderSupport.PAGE_HEADER_SIZE;

/**
 * Allocates slots at the tail of the hybrid log. A slot is taken by a CAS on the tail, and the
 * slot's offset is then recorded in the header of its page as the last allocated one. A slot that does not fit the rest
 * of the tail page is taken at the start of the next page, once that page is prepared.
 */
class HybridLogSlotAllocator {
    private static final AtomicLongFieldUpdater<HybridLogSlotAllocator> TAIL_UPDATER =
            AtomicLongFieldUpdater.newUpdater(HybridLogSlotAllocator.class, "tail");

    final Pager pager;

    private final HybridLogMessagePrologueFunction logPrologueFn;
    private final IntConsumer prepareForAdvancingToNewPage;
    private final HybridLogImplMetrics metrics;
    private final ILogger logger = Logger.getLogger(HybridLogSlotAllocator.class);

    /**
     * The page of the tail in the high 32 bits, the offset of the next slot in the low 32 bits.
     * The offset may reach the page size, when the last slot filled the page.
     */
    private volatile long tail;

    HybridLogSlotAllocator(HybridLogMessagePrologueFunction logPrologueFn, Pager pager,
                           IntConsumer prepareForAdvancingToNewPage, long firstValidLogicalAddress,
                           HybridLogImplMetrics metrics) {
        this.logPrologueFn = logPrologueFn;
        this.pager = pager;
        this.prepareForAdvancingToNewPage = prepareForAdvancingToNewPage;
        this.metrics = metrics;
        // the first page is prepared by the first allocation
        this.tail = tail(pager.pageOf(firstValidLogicalAddress), pager.offsetOf(firstValidLogicalAddress) + PAGE_HEADER_SIZE);
    }

    /**
     * @param size the size of the slot; it is aligned to 8 bytes
     * @return the logical address of the slot, -1 if the next page cannot be prepared until a page
     * is closed, or -2 if the page to be replaced by the next page is not flushed yet
     */
    long tryAllocate(int size) {
        int slotSize = TStoreUtil.padTo8Bytes(size);
        // The limit applies to the padded size: with 4096-byte pages the maximum is 4088, so 4085
        // pads to 4088 and fits, while 4089 pads to 4096 and is rejected.
        if (slotSize > getMaxSupportedRecordSizeInBytes()) {
            throw new IllegalArgumentException(logPrologueFn.prologue() + " - Slot size " + size
                    + " exceeds the maximum " + getMaxSupportedRecordSizeInBytes());
        }
        while (true) {
            long tailCopy = tail;
            // Page and offset come from one volatile read, so they always belong to the same tail.
            int page = (int) (tailCopy >>> 32);
            int offset = (int) tailCopy;
            // A slot never spans pages. This also holds when a previous slot filled the page
            // exactly and the offset equals the page size; the rest of the page is left unused.
            if (offset + slotSize > pager.pageSize) {
                page++;
                offset = PAGE_HEADER_SIZE;
            }
            // The page is prepared before the CAS, so the tail never moves into an unprepared
            // page. A lost CAS below leaves the page prepared for the next attempt.
            if (pager.tailPage < page && !prepare(page)) {
                return isPageInSlotFlushed(page) ? -1L : -2L;
            }
            // Fails if any thread moved the tail since it was read; the loop then starts over from
            // the new tail.
            if (TAIL_UPDATER.compareAndSet(this, tailCopy, tail(page, offset + slotSize))) {
                // Recorded only after the CAS, so for a short time the header may show a lower
                // offset than slots already handed out.
                PageHeaderSupport.updateHighestAllocatedOffset(pager.pageAddress(page), offset);
                return pager.asLogicalAddress(page, offset);
            }
        }
    }

    private boolean prepare(int page) {
        // Runs on every attempt, also by threads racing for the same page, so it may see the same
        // page more than once.
        prepareForAdvancingToNewPage.accept(page);
        if (pager.preparePage(page)) {
            metrics.onTailPageAdvanced();
            if (logger.isFineEnabled()) {
                logger.fine(logPrologueFn.prologue() + " - Tail advanced to page " + page);
            }
            return true;
        }
        // another thread may have prepared it
        return pager.tailPage >= page;
    }

    /**
     * @return false if the metadata slot of the page still holds an older page that is not flushed
     */
    private boolean isPageInSlotFlushed(int page) {
        PageMetadata pageMetadata = pager.pageMetadataNoDetached(page);
        // The slot already holds the requested page, so no older page stands in the way.
        if (pageMetadata.page() == page) {
            return true;
        }
        // Up to FLUSHING the older page holds data not yet written; any later state, pinned or
        // not, does not block the slot.
        switch (pageMetadata.state()) {
            case ACTIVE:
            case PINNED_ACTIVE:
            case PINNED_FOR_UPDATE:
            case READONLY:
            case PINNED_READONLY:
            case FLUSHING:
            case PINNED_FLUSHING:
                return false;
            default:
                return true;
        }
    }

    int getMaxSupportedRecordSizeInBytes() {
        // A slot must fit after the page header: 4088 bytes with a 4096-byte page.
        return pager.pageSize - PAGE_HEADER_SIZE;
    }

    private static long tail(int page, int offset) {
        // The offset must not be negative, or sign extension would overwrite the page in the high
        // bits.
        return ((long) page << 32) | offset;
    }

    String debugInfo() {
        long tailCopy = tail;
        return "HybridLogSlotAllocator{tailPage=" + (int) (tailCopy >>> 32) + ", tailOffset=" + (int) tailCopy
                + ", maxSupportedRecordSize=" + getMaxSupportedRecordSizeInBytes() + '}';
    }
}

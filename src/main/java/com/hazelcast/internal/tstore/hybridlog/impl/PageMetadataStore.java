package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds the {@link PageMetadata} of the pages: a ring of slots indexed by page, and the detached
 * pages, which left their slot while pinned.
 *
 * <p>
 * A page leaving the ring, either detached or retiring, is replaced in its slot by a fresh
 * metadata, so the slot can back a later page while the leaving page finishes its release.
 * </p>
 */
class PageMetadataStore {
    private final int capacity;
    private final AtomicReferenceArray<PageMetadata> slots;
    private final Map<Integer, PageMetadata> detachedPages = new ConcurrentHashMap<>();

    PageMetadataStore(int capacity) {
        this.capacity = capacity;
        this.slots = new AtomicReferenceArray<>(capacity);
        for (int i = 0; i < capacity; i++) {
            // Every slot starts with its own empty metadata, so a slot lookup never returns null.
            slots.set(i, new PageMetadata());
        }
    }

    int pageIndex(int page) {
        // Example: with capacity 4, page 9 maps to slot 1, like pages 1, 5 and 13, so the metadata
        // in a slot must be checked for its page.
        return page % capacity;
    }

    /**
     * @return the metadata of the detached page if the page is detached, else the metadata in the
     * page's slot, which may belong to another page
     */
    PageMetadata pageMetadata(int page) {
        PageMetadata detached = detachedPages.get(page);
        // The detached pages are checked first, because a detached page's slot may already back a
        // later page.
        return detached != null ? detached : slots.get(pageIndex(page));
    }

    PageMetadata pageMetadataNoDetached(int page) {
        return slots.get(pageIndex(page));
    }

    /**
     * Moves the metadata from its slot to the detached pages.
     *
     * @return false if the metadata was not in its slot
     */
    boolean detachPage(PageMetadata pageMetadata) {
        int page = pageMetadata.page();
        // published as detached first, so a lookup finds it in one of the two places
        detachedPages.put(page, pageMetadata);
        // The CAS compares identity, so it fails if the slot no longer holds this metadata; the
        // detach is then undone.
        if (slots.compareAndSet(pageIndex(page), pageMetadata, new PageMetadata())) {
            return true;
        }
        // Removes the entry only if it still maps to this metadata.
        detachedPages.remove(page, pageMetadata);
        return false;
    }

    boolean removeDetachedPage(PageMetadata pageMetadata) {
        // False if the page was never detached, was already removed, or maps to another metadata.
        return detachedPages.remove(pageMetadata.page(), pageMetadata);
    }

    /**
     * Frees the slot of a page being released, so a page ahead can take it over while the release
     * is still in progress.
     */
    void prepareForRetiring(PageMetadata pageMetadata) {
        // Has no effect if the slot no longer holds this metadata, such as after a detach or a
        // second call.
        slots.compareAndSet(pageIndex(pageMetadata.page()), pageMetadata, new PageMetadata());
    }

    /**
     * Called once a page left service: it is either released, and no longer reachable from the
     * store, or detached.
     */
    void finishUpRetiring(PageMetadata pageMetadata) {
        PageState state = pageMetadata.state();
        // Checked only with assertions enabled; otherwise this method does nothing.
        assert state == PageState.NOT_BACKED || state.isDetachedState()
                : TStoreUtil.loggingAssertMessage(Logger.getLogger(PageMetadataStore.class), "Unexpected retired %s", pageMetadata);
    }

    /**
     * Visits every metadata that may hold a physical page: the slots and the detached pages.
     */
    void foreach(Consumer<PageMetadata> consumer) {
        for (int i = 0; i < capacity; i++) {
            consumer.accept(slots.get(i));
        }
        // No lock is taken: a page detached during the visit may be seen twice, in its slot and
        // among the detached pages.
        detachedPages.values().forEach(consumer);
    }

    /**
     * Visits the slots with their ordinal.
     */
    void foreach(BiConsumer<PageMetadata, Integer> consumer) {
        for (int i = 0; i < capacity; i++) {
            consumer.accept(slots.get(i), i);
        }
    }

    /**
     * Visits the detached pages, telling whether each is the first one visited.
     */
    void foreachDetached(BiConsumer<PageMetadata, Boolean> consumer) {
        boolean first = true;
        // Visited in the map's iteration order, not by page number.
        for (PageMetadata pageMetadata : detachedPages.values()) {
            consumer.accept(pageMetadata, first);
            first = false;
        }
    }

    String prettyFormatPage(PageMetadata pageMetadata, int page) {
        return "page " + page + " (slot " + pageIndex(page) + ": " + pageMetadata + ")";
    }
}

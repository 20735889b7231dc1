package com.hazelcast.internal.tstore.hybridlog;

/**
 * Page geometry of a hybrid log: the page size and how many pages are kept mutable and read-only
 * in memory.
 */
public class HybridLogConfiguration {

    private int pageSize;
    private int readOnlyPages;
    private int mutablePages;

    /**
     * All three values are 0 until set. The setters return this, so calls can be chained.
     */
    public int getPageSize() {
        return pageSize;
    }

    public HybridLogConfiguration setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public int getReadOnlyPages() {
        return readOnlyPages;
    }

    public HybridLogConfiguration setReadOnlyPages(int readOnlyPages) {
        this.readOnlyPages = readOnlyPages;
        return this;
    }

    public int getMutablePages() {
        return mutablePages;
    }

    public HybridLogConfiguration setMutablePages(int mutablePages) {
        this.mutablePages = mutablePages;
        return this;
    }

    /**
     * How many times the in-memory page count the pager may hold metadata for, so that pages
     * borrowed beyond the capacity still get a slot.
     */
    public int getBorrowCapacityScale() {
        // Always 1, so there is no metadata room beyond the in-memory page count.
        return 1;
    }
}

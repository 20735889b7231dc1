package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.memory.GlobalMemoryAccessorRegistry;
import com.hazelcast.internal.memory.MemoryAddressTranslator;
import com.hazelcast.internal.tstore.hybridlog.CloseableIterator;
import com.hazelcast.internal.tstore.hybridlog.HybridLogIteratorType;
import com.hazelcast.internal.tstore.hybridlog.InMemorySlotAccessor;
import com.hazelcast.internal.util.concurrent.BackoffIdleStrategy;
import com.hazelcast.internal.util.concurrent.IdleStrategy;
import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.Logger;
import com.hazelcast.memory.MemoryUnit;

import java.util.NoSuchElementException;

import javax.annotation.concurrent.NotThreadSafe;

/**
 *
 * Iterates a given section of hybrid log, based on a given slot access schema. If the iterator
 * is of {@link HybridLogIteratorType#BOUNDED} type, it will stop when it encounters an address bigger
 * than {@link #endLogicalAddress}. Otherwise, it will stop at the last allocated address of the log.
 *
 * <p>
 * Slots are accessed through {@link InMemorySlotAccessor}. Slots of pages that are still in memory
 * are read directly from the hybrid log, while pages that are no longer in memory are fetched from
 * disk into a single cache page owned by the iterator.
 * </p>
 *
 * @param <E> : iterated entry type.
 */
@NotThreadSafe
public class LogBasedHybridLogIterator<P, E> implements CloseableIterator<E> {

  /**
   * Sentinel for nextLogicalAddress before the first advance; calculateNextLogicalAddress maps it
   * to startLogicalAddress.
   */
  private static final int UNINITIALIZED = -1;
  private final HybridLogImpl log;
  private final HybridLogAccessor logAccessor;
  private final Pager pager;
  private final InMemorySlotAccessor<P, E> slotAccessor;
  private final HybridLogIteratorType type;
  private final long startLogicalAddress;
  private final long endLogicalAddress;
  /**
   * Spins, then yields, then parks while waiting for a slot lock held by another thread.
   */
  private final IdleStrategy idleStrategy = new BackoffIdleStrategy(1000, 100, 100, 10_000);
  private final ILogger logger;
  private boolean closed;

  /** the logical address to look for the next element */
  private long nextLogicalAddress;
  /** the next element that will be returned */
  private E nextElement;

  //Metrics are only collected when fine logging is enabled
  private final LogBasedHybridLogIteratorMetrics metrics;

  /**
   * Creates a new iterator whose end address is the log's last allocated address at creation time.
   *
   * @param log hybrid log over which the iteration happens
   * @param startLogicalAddress start address
   * @param slotAccessor Based on the slotAccessor, the {@link #nextLogicalAddress} will iterate forward
   *
   */
  public LogBasedHybridLogIterator(HybridLogImpl log, long startLogicalAddress, InMemorySlotAccessor<P, E> slotAccessor,
                                   HybridLogIteratorType type) {
    this(log, startLogicalAddress, log.lastAllocatedAddress(), slotAccessor, type);
  }

  /**
   * Creates a new iterator with the given start and end addresses.
   *
   * @param log hybrid log
   * @param startLogicalAddress start address
   * @param endLogicalAddress end address, used by {@link HybridLogIteratorType#BOUNDED} iterators
   * @param slotAccessor Based on the slotAccessor, the returned element will be {@link #nextLogicalAddress}
   */
  public LogBasedHybridLogIterator(HybridLogImpl log, long startLogicalAddress, long endLogicalAddress,
                                   InMemorySlotAccessor<P, E> slotAccessor, HybridLogIteratorType type) {
    this.log = log;
    this.logAccessor = new HybridLogAccessor(log);
    this.pager = log.pager;
    this.type = type;
    this.slotAccessor = slotAccessor;
    this.startLogicalAddress = startLogicalAddress;
    this.nextLogicalAddress = UNINITIALIZED;
    this.endLogicalAddress = endLogicalAddress;
    this.logger = Logger.getLogger("TStore:HLog:Iterator");
    this.metrics = new LogBasedHybridLogIteratorMetrics(pager.pageSize);
    if (logger.isFineEnabled()) {
      logger.fine("Created iterator with nextLogicalAddress=" + pager.prettyFormat(nextLogicalAddress) + " and endLogicalAddress=" + pager.prettyFormat(endLogicalAddress));
    }
  }

  @Override
  public boolean hasNext() {
    // A zero nextLogicalAddress marks a closed iterator, so once closed no further slot is looked
    // up.
    if (nextElement == null && nextLogicalAddress != 0) {
      advanceToNextSlot();
    }
    return nextElement != null;
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException("No element at " + pager.prettyFormat(nextLogicalAddress));
    }

    E returnElement = nextElement;
    nextElement = null;

    return returnElement;
  }

  @Override
  public void close() {
    if (closed) {
      return;
    }

    // Zeroing the address makes later hasNext calls return false without touching the log, and the
    // cache page is returned to the pool.
    nextLogicalAddress = 0;
    logAccessor.release();
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Moves forward to the next alive slot within range, or closes the iterator when the range is exhausted.
   */
  private void advanceToNextSlot() {
    // The scan uses a local copy, so nextLogicalAddress only moves when an alive slot is found;
    // skipped dead slots are revisited from the last returned address on the next call.
    long nextSlotLogicalAddress = nextLogicalAddress;
    boolean isWithinRange;
    boolean isAlive;

    do {
      nextSlotLogicalAddress = calculateNextLogicalAddress(nextSlotLogicalAddress);

      // For non-bounded iterators the limit is re-read each pass, so slots appended during
      // iteration are still visited.
      isWithinRange = nextSlotLogicalAddress <= endLogicalAddress();
      if (!isWithinRange) {
        break;
      }

      if (logger.isFinestEnabled()) {
        logger.finest("Trying " + pager.prettyFormat(nextSlotLogicalAddress));
      }

      P nextPreparedSlot = slotAccessor.prepare(nextSlotLogicalAddress, logAccessor);
      // The slot is locked before the liveness check and entry creation so both see one consistent
      // state; the finally block always unlocks it.
      lockEntry(nextPreparedSlot);

      try {
        isAlive = slotAccessor.isAlive(nextPreparedSlot);
        if (isAlive) {
          nextLogicalAddress = nextSlotLogicalAddress;

          if (logger.isFinestEnabled()) {
            logger.finest("Using " + pager.prettyFormat(nextSlotLogicalAddress));
          }
          nextElement = slotAccessor.asEntry(nextPreparedSlot);
        }
      } finally {
        slotAccessor.unlock(nextPreparedSlot);
      }
    } while (!isAlive);

    // Running past the end closes the iterator, which releases the cache page as soon as the range
    // is exhausted.
    if (!isWithinRange) {
      close();
    }
  }

  /**
   * Calculates the address of the slot following the given one. Within a page, the next slot is found
   * by adding the current slot's size and aligning. When the page's last allocated offset is reached,
   * iteration continues at the first slot of the next page.
   *
   * @return address of the next slot to be iterated on
   */
  private long calculateNextLogicalAddress(long nextLogicalAddress) {
    // Addresses already beyond the end are returned unchanged, so the caller's range check ends
    // the loop.
    if (nextLogicalAddress > endLogicalAddress()) {
      return nextLogicalAddress;
    } else if (nextLogicalAddress == UNINITIALIZED) {
      return startLogicalAddress;
    }

    // This translation may fetch the page from disk into the cache page, which must happen before
    // pageAddress and the header read below use cachedPage.
    long physicalAddress = logAccessor.asPhysicalAddress(nextLogicalAddress);
    // Zero would mean the address could not be translated to memory.
    assert physicalAddress != 0;

    int currentPage = pager.pageOf(nextLogicalAddress);
    long nextPageHeaderAddress = logAccessor.pageAddress(currentPage);
    int lastPageAllocatedOffset = PageHeaderSupport.readLastAllocatedOffset(nextPageHeaderAddress);
    int currentOffset = pager.offsetOf(nextLogicalAddress);

    // The slot is prepared again just to read its size; the next address is this slot's end
    // rounded up by log.align.
    if (currentOffset < lastPageAllocatedOffset) {
      if (logger.isFinestEnabled()) {
        logger.finest("Taking " + pager.prettyFormat(nextLogicalAddress));
      }

      P slot = slotAccessor.prepare(nextLogicalAddress, logAccessor);
      int slotSize = slotAccessor.size(slot);

      return log.align(nextLogicalAddress + slotSize);
    } else if (currentOffset == lastPageAllocatedOffset) {
      // Refreshing the epoch at each page boundary lets the log advance its epoch during long
      // scans instead of waiting on this thread.
      refreshEpoch();

      // Move to the first slot of the next page, right after its 8-byte header.
      int nextPage = currentPage + 1;
      // For example, at the end of page 3 the next address is page 4, offset 8.
      return pager.asLogicalAddress(nextPage, PageHeaderSupport.PAGE_HEADER_SIZE);
    } else {
      boolean inMemory = log.isInMemory(nextLogicalAddress);
      throw new IllegalStateException(String.format("Trying to iterate over %s. The last offset of the page: %d, "
              + "endLogicalAddress: %s, safeHeadAddress: %s, inMemory: %b, "
              + "pagePhysicalAddress: %s, cachedPagePhysicalAddress: %s, cachedPage: %d, pageMetadata: %s",
          pager.prettyFormat(nextLogicalAddress), lastPageAllocatedOffset, pager.prettyFormat(endLogicalAddress),
          pager.prettyFormat(log.safeHeadAddress()), inMemory,
          TStoreUtil.prettyFormatPhysical(physicalAddress),
          TStoreUtil.prettyFormatPhysical(logAccessor.cachePagePhysicalAddress),
          logAccessor.cachedPage, pager.pageMetadata(currentPage)));
    }
  }

  private void refreshEpoch() {
    log.epoch.refresh(log.epoch.getCurrentThreadIndex());
  }

  private long endLogicalAddress() {
    return type == HybridLogIteratorType.BOUNDED ? endLogicalAddress : log.lastAllocatedAddress();
  }

  private void lockEntry(P preparedSlot) {
    long idleCount = 0;

    // Busy-waits with backoff; there is no timeout, so a lock that is never released blocks the
    // iterator forever.
    while (!slotAccessor.lock(preparedSlot)) {
      idleStrategy.idle(idleCount++);
    }
  }

  @Override
  public String toString() {
    return "LogBasedHybridLogIterator{"
            + "type=" + type
            + ", startLogicalAddress=" + pager.prettyFormat(startLogicalAddress)
            + ", nextLogicalAddress=" + pager.prettyFormat(nextLogicalAddress)
            + ", endLogicalAddress=" + pager.prettyFormat(endLogicalAddress())
            + ", nextElement=" + nextElement
            + ", slotAccessor=" + slotAccessor + '}';
  }

  public String readableMetrics() {
    return metrics.readableMetrics();
  }

  /**
   * Translates addresses for the iterator, fetching pages that are not in memory from the hybrid log.
   * It caches the last page read from disk and frees the cache when the iterator is closed. This is not
   * thread safe, hence cannot be shared.
   *
   */
  @NotThreadSafe
  private final class HybridLogAccessor implements MemoryAddressTranslator {
    private byte[] fetchBuffer;
    private int cachedPage = PageMetadata.PAGE_UNSET;
    private long cachePagePhysicalAddress;
    private final HybridLogImpl log;

    private HybridLogAccessor(HybridLogImpl log) {
      this.log = log;
    }

    /**
     * Every address is reported as readable, because asPhysicalAddress below brings pages that are
     * not in memory into the cache page.
     */
    @Override
    public boolean isInMemory(long logicalAddress) {
      return true;
    }

    /**
     * Logical to physical address translation directed either to hybrid log or a cache page.
     */
    @Override
    public long asPhysicalAddress(long logicalAddress) {
      if (log.isInMemory(logicalAddress)) {
        return log.asPhysicalAddress(logicalAddress);
      } else {
        int page = pager.pageOf(logicalAddress);
        int offset = pager.offsetOf(logicalAddress);
        long cachedAddress = cachePagePhysicalAddress();

        // Only one disk page is cached at a time; reading another disk page overwrites it, so
        // earlier physical addresses into the cache become stale.
        if (page == cachedPage) {
          return cachedAddress + offset;
        } else {
          byte[] buffer = fetchBuffer();
          long now = logger.isFineEnabled() ? System.nanoTime() : 0;

          log.fetchPage(page, buffer);
          if (logger.isFineEnabled()) {
            metrics.onReadPageFromDisk();
            metrics.onIOTimeReadPageFromDisk(System.nanoTime() - now);
          }

          // The whole page, header included, is copied so that page-header reads through
          // pageAddress work on the cached copy.
          GlobalMemoryAccessorRegistry.AMEM.copyFromByteArray(buffer, 0, cachedAddress, buffer.length);
          // cachedPage is set only after the copy, so a failed fetch never marks the cache as
          // holding a page it does not hold.
          cachedPage = page;
          if (logger.isFineEnabled()) {
            long pageAddress = pager.asLogicalAddress(page, 0);
            String msg = "Cached page " + page
                    + " with logical address " + pager.prettyFormat(pageAddress)
                    + " and last allocated address " + pager.prettyFormat(pager.asLogicalAddress(page,
                    PageHeaderSupport.readLastAllocatedOffset(cachePagePhysicalAddress)))
                    + " at " + TStoreUtil.prettyFormatPhysical(cachedAddress);
            logger.fine(msg);
          }

          return cachedAddress + offset;
        }
      }
    }

    /**
     * Allocated lazily, one page in size, and reused for every fetch.
     */
    private byte[] fetchBuffer() {
      if (fetchBuffer == null) {
        fetchBuffer = new byte[pager.pageSize];
      }

      return fetchBuffer;
    }

    /**
     * Zero means no cache page yet; one is taken from the log's pool on the first disk read and
     * kept until release.
     */
    private long cachePagePhysicalAddress() {
      if (cachePagePhysicalAddress == 0) {
        cachePagePhysicalAddress = log.pagePool.acquire();
        if (logger.isFineEnabled()) {
          logger.fine("Allocated iterator page cache at " + TStoreUtil.prettyFormatPhysical(cachePagePhysicalAddress));
        }
      }

      return cachePagePhysicalAddress;
    }

    private void release() {
      if (cachePagePhysicalAddress != 0) {
        log.pagePool.release(cachePagePhysicalAddress);
        if (logger.isFineEnabled()) {
          logger.fine("Freed iterator page cache at " + TStoreUtil.prettyFormatPhysical(cachePagePhysicalAddress));
        }
        cachePagePhysicalAddress = 0;
        // Clearing cachedPage stops pageAddress from returning the freed address.
        cachedPage = PageMetadata.PAGE_UNSET;
      }
    }

    public long pageAddress(int page) {
      // For the page currently cached from disk, the header is read from the cache copy rather
      // than from the log.
      return page == cachedPage ? cachePagePhysicalAddress : pager.pageAddress(page);
    }
  }

  /**
   * Helper class for collecting metrics and formatting them for logging in one place.
   */
  private static class LogBasedHybridLogIteratorMetrics {
    //IO related metrics
    //# of pages fetched and time taken to read these pages
    long ioTimeNanos;
    int pagesReadFromDiskCnt;
    private final int pageSizeBytes;

    LogBasedHybridLogIteratorMetrics(int pageSizeBytes) {
      this.pageSizeBytes = pageSizeBytes;
    }

    void onReadPageFromDisk() {
      pagesReadFromDiskCnt++;
    }

    void onIOTimeReadPageFromDisk(long nanos) {
      ioTimeNanos += nanos;
    }

    String readableMetrics() {
      String newLine = System.lineSeparator() + '\t';

      return System.lineSeparator() + "LogBasedHybridLogIteratorMetrics:" + newLine
          + "pagesReadFromDiskCnt=" + pagesReadFromDiskCnt + newLine
          + "pageSize=" + MemoryUnit.BYTES.toMegaBytes(pageSizeBytes) + " MB" + newLine
          + "totalDataIteratedOver=" + MemoryUnit.BYTES.toMegaBytes((long)pageSizeBytes * pagesReadFromDiskCnt) + " MB" + newLine
          + "pageReadsIOTime=" + String.format("%.3f", ioTimeNanos / 1E6) + " millis.";
    }
  }

}

package com.hazelcast.internal.tstore.device.local;

/**
 * Guards a segment file against deletion while it is read. Any number of readers can hold the
 * segment pinned at once; an update pin is exclusive and waits until the readers are gone.
 */
final class SegmentLock {

    /**
     * The number of read pins, or -1 while the segment is pinned for update.
     */
    private int pins;

    synchronized void pinForRead() {
        boolean interrupted = false;
        // Readers wait only for an update pin, so they share the segment with one another.
        while (pins < 0) {
            interrupted |= waitUninterruptibly();
        }
        pins++;
        restoreInterrupt(interrupted);
    }

    synchronized void pinForUpdate() {
        boolean interrupted = false;
        // An update pin waits until there are no read pins and no update pin.
        while (pins != 0) {
            interrupted |= waitUninterruptibly();
        }
        pins = -1;
        restoreInterrupt(interrupted);
    }

    /**
     * Drops an update pin or one read pin, whichever the segment holds.
     */
    synchronized void unpin() {
        // Only checked when assertions are enabled; otherwise an extra unpin drives the count
        // negative.
        assert pins != 0 : "unpin of a segment that is not pinned";
        if (pins < 0) {
            pins = 0;
        } else {
            pins--;
        }
        // Readers and updaters wait on the same monitor, so all of them are woken and each checks
        // its own condition again.
        notifyAll();
    }

    /**
     * Waiting goes on through interrupts; the interrupt flag is restored for the caller once the
     * pin is taken.
     */
    private boolean waitUninterruptibly() {
        try {
            wait();
            return false;
        } catch (InterruptedException e) {
            return true;
        }
    }

    private static void restoreInterrupt(boolean interrupted) {
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized String toString() {
        return "SegmentLock{" + (pins < 0 ? "pinnedForUpdate" : "readPins=" + pins) + '}';
    }
}

package com.hazelcast.internal.tstore.hybridlog.impl;

import com.hazelcast.internal.tstore.hybridlog.PinType;

import java.util.HashMap;
import java.util.Map;

/**
 * The pins on the offsets of one page: how many read and write pins each offset holds. The pin
 * type of the page is the strongest pin type of its offsets.
 */
class PagePinnedOffsets {
    /** offset -> {read pins, write pins} */
    private final Map<Integer, int[]> pinsByOffset = new HashMap<>();
    /**
     * Totals over all offsets, so the page pin type needs no scan of the map.
     */
    private int readPins;
    private int writePins;

    synchronized PinType pagePinType() {
        return writePins > 0 ? PinType.WRITE : readPins > 0 ? PinType.READ : PinType.NONE;
    }

    synchronized boolean isAnyOffsetPinned() {
        return !pinsByOffset.isEmpty();
    }

    synchronized boolean isOffsetPinned(int offset) {
        return pinsByOffset.containsKey(offset);
    }

    synchronized void pin(int offset, PinType pinType) {
        // Pins stack per offset and type; each pin needs its own unpin.
        pinsByOffset.computeIfAbsent(offset, o -> new int[2])[index(pinType)]++;
        if (pinType == PinType.WRITE) {
            writePins++;
        } else {
            readPins++;
        }
    }

    /**
     * @throws IllegalStateException if the offset holds no pin of the given type
     */
    synchronized void unpin(int offset, PinType pinType) {
        int[] pins = pinsByOffset.get(offset);
        int index = index(pinType);
        // Checked before any count changes, so a failed unpin leaves all counts as they were.
        if (pins == null || pins[index] == 0) {
            throw new IllegalStateException("Offset " + offset + " has no " + pinType + " pin");
        }
        pins[index]--;
        if (pins[0] == 0 && pins[1] == 0) {
            // The entry goes once both counts reach zero, so isAnyOffsetPinned is true exactly
            // while some pin is held.
            pinsByOffset.remove(offset);
        }
        if (pinType == PinType.WRITE) {
            writePins--;
        } else {
            readPins--;
        }
    }

    synchronized void clear() {
        // Drops all pins at once, without the per-pin check of unpin.
        pinsByOffset.clear();
        readPins = 0;
        writePins = 0;
    }

    private static int index(PinType pinType) {
        switch (pinType) {
            case READ:
                return 0;
            case WRITE:
                return 1;
            default:
                throw new IllegalArgumentException("Invalid pin type: " + pinType);
        }
    }
}

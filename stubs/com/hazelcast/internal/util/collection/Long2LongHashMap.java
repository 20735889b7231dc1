// Stand-in for the hosting platform's primitive long-to-long map (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util.collection;

/**
 * An open-addressing hash map from {@code long} to {@code long} with linear probing. The
 * {@code missingValue} given at construction marks empty slots: {@link #get(long)} returns it for
 * an absent key, and it cannot be stored as a value.
 */
public class Long2LongHashMap {

    private static final int MIN_CAPACITY = 8;

    private final long missingValue;
    /** Key at even indexes, value right after it. */
    private long[] entries;
    private int size;

    public Long2LongHashMap(long missingValue) {
        this.missingValue = missingValue;
        this.entries = newEntries(MIN_CAPACITY);
    }

    /**
     * @return the value of the key, or the missing value if it is absent
     */
    public long get(long key) {
        long[] entries = this.entries;
        int mask = entries.length - 1;
        for (int i = slot(key, mask); entries[i + 1] != missingValue; i = (i + 2) & mask) {
            if (entries[i] == key) {
                return entries[i + 1];
            }
        }
        return missingValue;
    }

    /**
     * @return the previous value of the key, or the missing value if it was absent
     * @throws IllegalArgumentException if {@code value} is the missing value
     */
    public long put(long key, long value) {
        if (value == missingValue) {
            throw new IllegalArgumentException("Cannot store the missing value " + missingValue);
        }
        int mask = entries.length - 1;
        int i = slot(key, mask);
        while (entries[i + 1] != missingValue) {
            if (entries[i] == key) {
                long old = entries[i + 1];
                entries[i + 1] = value;
                return old;
            }
            i = (i + 2) & mask;
        }
        entries[i] = key;
        entries[i + 1] = value;
        // Grow at a load factor of one half; the array holds two longs per slot, so its length
        // is the doubled capacity.
        if (++size > entries.length / 4) {
            rehash(entries.length);
        }
        return missingValue;
    }

    /**
     * @return the removed value, or the missing value if the key was absent
     */
    public long remove(long key) {
        long[] entries = this.entries;
        int mask = entries.length - 1;
        for (int i = slot(key, mask); entries[i + 1] != missingValue; i = (i + 2) & mask) {
            if (entries[i] == key) {
                long old = entries[i + 1];
                entries[i + 1] = missingValue;
                size--;
                compactChain(i);
                return old;
            }
        }
        return missingValue;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < entries.length; i += 2) {
            if (entries[i + 1] != missingValue) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(entries[i]).append('=').append(entries[i + 1]);
            }
        }
        return sb.append('}').toString();
    }

    /**
     * Moves the entries that follow a freed slot back, so that no probe chain has a gap.
     */
    private void compactChain(int freedIndex) {
        long[] entries = this.entries;
        int mask = entries.length - 1;
        int gap = freedIndex;
        for (int i = (gap + 2) & mask; entries[i + 1] != missingValue; i = (i + 2) & mask) {
            int home = slot(entries[i], mask);
            // The entry may move into the gap if its home slot is not between the gap and itself.
            boolean movable = gap <= i ? home <= gap || home > i : home <= gap && home > i;
            if (movable) {
                entries[gap] = entries[i];
                entries[gap + 1] = entries[i + 1];
                entries[i + 1] = missingValue;
                gap = i;
            }
        }
    }

    private void rehash(int newCapacity) {
        long[] old = entries;
        entries = newEntries(newCapacity);
        int mask = entries.length - 1;
        for (int j = 0; j < old.length; j += 2) {
            if (old[j + 1] != missingValue) {
                int i = slot(old[j], mask);
                while (entries[i + 1] != missingValue) {
                    i = (i + 2) & mask;
                }
                entries[i] = old[j];
                entries[i + 1] = old[j + 1];
            }
        }
    }

    private long[] newEntries(int capacity) {
        long[] result = new long[capacity * 2];
        for (int i = 1; i < result.length; i += 2) {
            result[i] = missingValue;
        }
        return result;
    }

    /** Even index of the key's home slot. */
    private static int slot(long key, int mask) {
        long h = key * 0x9E3779B97F4A7C15L;
        return ((int) (h ^ (h >>> 32)) << 1) & mask;
    }
}

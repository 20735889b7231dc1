// Stand-in for the hosting platform's hash functions (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.util;

import java.nio.ByteOrder;

import static com.hazelcast.internal.memory.impl.UnsafeUtil.UNSAFE;

/**
 * The 64-bit MurmurHash3 of bytes on the heap or in native memory: {@code h1 + h2} of the two
 * mixed x64_128 state words, which is the first 64 bits of the x64_128 hash. Both give the same
 * hash for the same bytes.
 */
public final class HashUtil {

    private static final int DEFAULT_SEED = 0x01000193;
    private static final long C1 = 0x87c37b91114253d5L;
    private static final long C2 = 0x4cf5ad432745937fL;
    private static final long BYTE_ARRAY_BASE_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);
    private static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    private HashUtil() {
    }

    public static long murmurHash3x64(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new ArrayIndexOutOfBoundsException("offset=" + offset + ", length=" + length
                    + ", array length=" + data.length);
        }
        return murmurHash3x64(data, BYTE_ARRAY_BASE_OFFSET + offset, length);
    }

    public static long murmurHash3x64Direct(long address, int length) {
        return murmurHash3x64(null, address, length);
    }

    // base is the heap array, or null for native memory at the absolute address in offset
    @SuppressWarnings("checkstyle:magicnumber")
    private static long murmurHash3x64(Object base, long offset, int length) {
        long h1 = DEFAULT_SEED;
        long h2 = DEFAULT_SEED;
        int blocks = length >>> 4;
        for (int i = 0; i < blocks; i++) {
            long k1 = getLongLE(base, offset + (i << 4));
            long k2 = getLongLE(base, offset + (i << 4) + 8);
            h1 ^= mixK1(k1);
            h1 = Long.rotateLeft(h1, 27);
            h1 += h2;
            h1 = h1 * 5 + 0x52dce729;
            h2 ^= mixK2(k2);
            h2 = Long.rotateLeft(h2, 31);
            h2 += h1;
            h2 = h2 * 5 + 0x38495ab5;
        }
        long tail = offset + ((long) blocks << 4);
        int rest = length & 15;
        long k1 = 0;
        long k2 = 0;
        for (int i = rest - 1; i >= 8; i--) {
            k2 = (k2 << 8) | (UNSAFE.getByte(base, tail + i) & 0xffL);
        }
        for (int i = Math.min(rest, 8) - 1; i >= 0; i--) {
            k1 = (k1 << 8) | (UNSAFE.getByte(base, tail + i) & 0xffL);
        }
        if (rest > 8) {
            h2 ^= mixK2(k2);
        }
        if (rest > 0) {
            h1 ^= mixK1(k1);
        }
        h1 ^= length;
        h2 ^= length;
        h1 += h2;
        h2 += h1;
        h1 = fmix64(h1);
        h2 = fmix64(h2);
        return h1 + h2;
    }

    private static long getLongLE(Object base, long offset) {
        long value = UNSAFE.getLong(base, offset);
        return BIG_ENDIAN ? Long.reverseBytes(value) : value;
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private static long mixK1(long k1) {
        k1 *= C1;
        k1 = Long.rotateLeft(k1, 31);
        return k1 * C2;
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private static long mixK2(long k2) {
        k2 *= C2;
        k2 = Long.rotateLeft(k2, 33);
        return k2 * C1;
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private static long fmix64(long k) {
        k ^= k >>> 33;
        k *= 0xff51afd7ed558ccdL;
        k ^= k >>> 33;
        k *= 0xc4ceb9fe1a85ec53L;
        k ^= k >>> 33;
        return k;
    }
}

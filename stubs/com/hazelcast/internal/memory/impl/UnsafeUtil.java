// Stand-in for the hosting platform's access to sun.misc.Unsafe (not part of the tiered store).
package com.hazelcast.internal.memory.impl;

import sun.misc.Unsafe;

import java.lang.reflect.Field;

/**
 * Holds the {@link Unsafe} instance used for native memory.
 */
public final class UnsafeUtil {

    public static final Unsafe UNSAFE = findUnsafe();

    private UnsafeUtil() {
    }

    private static Unsafe findUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("sun.misc.Unsafe is not available", e);
        }
    }
}

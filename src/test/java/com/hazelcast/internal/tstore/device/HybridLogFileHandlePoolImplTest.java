/*
 * Checks the file handle pool with a limit of two open handles. The test covers reuse of a
 * released handle, closing of the least recently used released handle when a new file goes over
 * the limit, and clearHandles closing one device's handles. It also checks that close shuts cached
 * handles at once and an outstanding one when it is released, and that getHandle fails after
 * close. The provider opens a real file per device and file number and records each handle it
 * creates, so the test can count how many files were really opened.
 */
package com.hazelcast.internal.tstore.device;

import com.hazelcast.spi.properties.HazelcastProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HybridLogFileHandlePoolImplTest {

    @TempDir
    File dir;

    /**
     * Every handle the providers created, so the final count shows which getHandle calls opened a
     * new file.
     */
    private final List<HybridLogFileHandle> opened = new ArrayList<>();

    private HybridLogFileHandleProvider provider(int deviceId) {
        return fileNo -> {
            try {
                File file = new File(dir, deviceId + "-" + fileNo);
                // Mode "rw" creates the file if it does not exist.
                HybridLogFileHandle handle = new HybridLogFileHandle(file, new RandomAccessFile(file, "rw"), deviceId, fileNo);
                opened.add(handle);
                return handle;
            } catch (FileNotFoundException e) {
                // Failures to open reach the pool as DeviceException.
                throw new DeviceException(e);
            }
        };
    }

    /**
     * A RandomAccessFile that was closed throws IOException from length, which is how a closed
     * handle is told apart.
     */
    private static boolean isOpen(HybridLogFileHandle handle) {
        try {
            handle.getRaf().length();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void keepsOpenHandlesNearTheLimitAndClosesOnClear() {
        Properties props = new Properties();
        // At most two handles may stay open.
        props.setProperty("hazelcast.tiered.store.log.file.max.open.handles.count", "2");
        HybridLogFileHandlePoolImpl pool = new HybridLogFileHandlePoolImpl(new HazelcastProperties(props));

        HybridLogFileHandle a = pool.getHandle(1, 0, provider(1));
        HybridLogFileHandle b = pool.getHandle(1, 1, provider(1));
        pool.releaseHandle(a);
        pool.releaseHandle(b);
        // a cached handle is handed out again
        assertSame(a, pool.getHandle(1, 0, provider(1)));
        pool.releaseHandle(a);

        // a third file goes over the limit: the least recently used cached handle, of file 1, is closed
        HybridLogFileHandle c = pool.getHandle(2, 0, provider(2));
        pool.releaseHandle(c);
        assertEquals(2, pool.getOpenHandlesCount());
        assertFalse(isOpen(b));
        assertTrue(isOpen(a));
        assertTrue(isOpen(c));

        // Clears device 1 for file numbers up to Integer.MAX_VALUE, closing a while c of device 2
        // stays open, so one handle is left.
        pool.clearHandles(1, Integer.MAX_VALUE);
        assertFalse(isOpen(a));
        assertTrue(isOpen(c));
        assertEquals(1, pool.getOpenHandlesCount());

        // d is taken but not released before the pool closes.
        HybridLogFileHandle d = pool.getHandle(2, 5, provider(2));
        pool.close();
        assertFalse(isOpen(c));
        assertTrue(isOpen(d));
        // a handle still out is closed when it comes back
        pool.releaseHandle(d);
        assertFalse(isOpen(d));
        // A closed pool refuses new handles.
        assertThrows(DeviceException.class, () -> pool.getHandle(2, 0, provider(2)));
        // Handles a, b, c and d are the only four ever opened, because the second getHandle of
        // file 0 reused a.
        assertEquals(4, opened.size());
    }
}

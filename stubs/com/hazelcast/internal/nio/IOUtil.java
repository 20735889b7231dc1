// Stand-in for the hosting platform's I/O helpers (not part of the tiered store); only the members this code calls.
package com.hazelcast.internal.nio;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File and stream helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Makes sure the file does not exist when the method returns: a directory is deleted with
     * everything below it (links are deleted, not followed); a missing file is fine.
     *
     * @throws UncheckedIOException if something could not be deleted
     */
    public static void delete(File file) {
        Path path = file.toPath();
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) throws IOException {
                    Files.delete(p);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                    if (e != null) {
                        throw e;
                    }
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to delete " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Like {@link #delete(File)}, but a failure is ignored: part of the file tree may be left.
     */
    public static void deleteQuietly(File file) {
        try {
            delete(file);
        } catch (Exception ignored) {
            // nothing to do: whatever is left stays
        }
    }

    /**
     * Closes the resource, ignoring a {@code null} one and any {@link IOException}.
     */
    public static void closeResource(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do: the resource is given up either way
        }
    }
}

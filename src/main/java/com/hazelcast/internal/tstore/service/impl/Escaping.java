package com.hazelcast.internal.tstore.service.impl;

import java.nio.charset.StandardCharsets;

/**
 * Turns a name given by the user, such as a device or map name, into the name of a single
 * directory.
 */
final class Escaping {

    private static final char ESCAPE_CHAR = '%';
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int NIBBLE_BITS = 4;
    private static final int NIBBLE_MASK = 0xF;

    private Escaping() {
    }

    /**
     * Escapes the name so that it is one directory name on any file system: ASCII letters, digits,
     * {@code '-'}, {@code '_'} and {@code '.'} stay, every other character (path separators, the
     * escape character itself, spaces, non-ASCII characters...) becomes {@code '%'} followed by two
     * hex digits per byte of its UTF-8 form. A name of dots only, such as {@code ".."}, has its
     * dots escaped too, so it never names the directory itself or its parent. Distinct names give
     * distinct results: percent-decoding the result gives the name back.
     */
    static String escape(String name) {
        // Checked on the whole name first, because every dot is escaped once the name is dots
        // only.
        boolean dotsOnly = !name.isEmpty() && name.chars().allMatch(c -> c == '.');
        StringBuilder sb = new StringBuilder(name.length());
        // Works on UTF-8 bytes, so a character of several bytes gives several escapes: 'é' gives
        // "%C3%A9".
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            // The mask turns negative bytes into 0x80..0xFF, which are never safe, so every byte
            // of a non-ASCII character is escaped.
            char c = (char) (b & 0xFF);
            if (!dotsOnly && isSafe(c)) {
                sb.append(c);
            } else {
                // For example, '/' (0x2F) becomes "%2F", so "a/b" gives "a%2Fb" and ".." gives
                // "%2E%2E".
                sb.append(ESCAPE_CHAR)
                        .append(HEX_DIGITS[(c >> NIBBLE_BITS) & NIBBLE_MASK])
                        .append(HEX_DIGITS[c & NIBBLE_MASK]);
            }
        }
        return sb.toString();
    }

    private static boolean isSafe(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.';
    }
}

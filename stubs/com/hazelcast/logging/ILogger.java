// Stand-in for the hosting platform's logger facade (not part of the tiered store); only the members this code calls.
package com.hazelcast.logging;

/**
 * A logger with one method per level; the {@code is*Enabled} checks tell whether the message
 * would be logged at all.
 */
public interface ILogger {

    void finest(String message);

    boolean isFinestEnabled();

    void fine(String message);

    void fine(String message, Throwable thrown);

    boolean isFineEnabled();

    void info(String message);

    void warning(String message);

    void warning(String message, Throwable thrown);

    void severe(String message);

    void severe(String message, Throwable thrown);
}

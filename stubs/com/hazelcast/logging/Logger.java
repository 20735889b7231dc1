// Stand-in for the hosting platform's logger factory (not part of the tiered store); only the members this code calls.
package com.hazelcast.logging;

import java.util.logging.Level;

/**
 * Hands out {@link ILogger}s backed by {@code java.util.logging}; the enabled checks follow the
 * level configured there.
 */
public final class Logger {

    private Logger() {
    }

    public static ILogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static ILogger getLogger(String name) {
        // This stub always logs through java.util.logging; the platform picks its logging backend
        // by configuration.
        return new JulLogger(java.util.logging.Logger.getLogger(name));
    }

    private static final class JulLogger implements ILogger {

        private final java.util.logging.Logger logger;

        JulLogger(java.util.logging.Logger logger) {
            this.logger = logger;
        }

        @Override
        public void finest(String message) {
            log(Level.FINEST, message, null);
        }

        @Override
        public boolean isFinestEnabled() {
            return logger.isLoggable(Level.FINEST);
        }

        @Override
        public void fine(String message) {
            log(Level.FINE, message, null);
        }

        @Override
        public void fine(String message, Throwable thrown) {
            log(Level.FINE, message, thrown);
        }

        @Override
        public boolean isFineEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public void info(String message) {
            log(Level.INFO, message, null);
        }

        @Override
        public void warning(String message) {
            log(Level.WARNING, message, null);
        }

        @Override
        public void warning(String message, Throwable thrown) {
            log(Level.WARNING, message, thrown);
        }

        @Override
        public void severe(String message) {
            log(Level.SEVERE, message, null);
        }

        @Override
        public void severe(String message, Throwable thrown) {
            log(Level.SEVERE, message, thrown);
        }

        // The logger's name stands as the source, rather than this class.
        private void log(Level level, String message, Throwable thrown) {
            logger.logp(level, logger.getName(), null, message, thrown);
        }
    }
}

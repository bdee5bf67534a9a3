/*
 * Adapts the client log interface to java.util.logging: each call maps the level onto a
 * java.util.logging level and passes the message and throwable to a logger named after the given
 * class, which then applies its own level filter and handlers.
 */
package com.torlelin.client.log;

import java.util.logging.Logger;

/**
 * Hands the lines to java.util.logging under the name of the given class.
 */
public class JavaUtilLogger implements ILogger {

    private final Logger logger;

    public JavaUtilLogger(Class<?> type) {
        logger = Logger.getLogger(type.getName());
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        java.util.logging.Level julLevel;
        switch (level) {
            case DEBUG:
                julLevel = java.util.logging.Level.FINE;
                break;
            case INFO:
                julLevel = java.util.logging.Level.INFO;
                break;
            case WARN:
                julLevel = java.util.logging.Level.WARNING;
                break;
            // ERROR reaches this default branch and becomes SEVERE, while DEBUG becomes FINE,
            // below the INFO level that the default java.util.logging console handler prints.
            default:
                julLevel = java.util.logging.Level.SEVERE;
        }
        logger.log(julLevel, message, t);
    }
}

package com.torlelin.client.log;

/**
 * Log levels, from the most to the least detailed.
 */
public enum Level {
    DEBUG, INFO, WARN, ERROR
}

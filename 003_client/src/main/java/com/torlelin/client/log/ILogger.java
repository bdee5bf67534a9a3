package com.torlelin.client.log;

/**
 * Receives the log lines of the clients.
 */
public interface ILogger {

    void log(Level level, String message, Throwable t);
}

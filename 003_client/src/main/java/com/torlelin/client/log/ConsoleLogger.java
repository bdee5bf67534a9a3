package com.torlelin.client.log;

/**
 * Writes lines at or above the given level to the console, errors to the error stream.
 */
public class ConsoleLogger implements ILogger {

    private final Level minLevel;

    public ConsoleLogger(Level minLevel) {
        this.minLevel = minLevel;
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (level.compareTo(minLevel) < 0) {
            return;
        }
        if (level == Level.ERROR) {
            System.err.println(level + ": " + message);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        } else {
            System.out.println(level + ": " + message);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}

package com.torlelin.client;

import com.torlelin.client.log.ConsoleLogger;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

final class Utils {

    private Utils() {
    }

    static ILogger initDefaultLogger(Level level) {
        return new ConsoleLogger(level);
    }

    /**
     * Gives the prefix as it goes between the port and the rest of a path: empty, or one leading
     * slash and no trailing slash.
     */
    static String fixUrlPathPrefix(String urlPathPrefix) {
        if (urlPathPrefix == null) {
            return "";
        }
        String prefix = urlPathPrefix.trim();
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        if (!prefix.isEmpty() && !prefix.startsWith("/")) {
            prefix = "/" + prefix;
        }
        return prefix;
    }
}

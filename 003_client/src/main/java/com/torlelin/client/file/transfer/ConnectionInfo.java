package com.torlelin.client.file.transfer;

/**
 * Where the files of a device session go: the agent's host, port (-1 for the scheme's default),
 * path prefix and scheme, and the session they belong to.
 */
public class ConnectionInfo {

    final String host;
    final String sessionId;
    final int port;
    final String urlPrefix;
    final boolean isSecure;

    public ConnectionInfo(String host, String sessionId, int port, String urlPrefix, boolean isSecure) {
        this.host = host;
        this.sessionId = sessionId;
        this.port = port;
        this.urlPrefix = urlPrefix;
        this.isSecure = isSecure;
    }
}

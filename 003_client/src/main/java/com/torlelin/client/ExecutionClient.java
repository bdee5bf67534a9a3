package com.torlelin.client;

/**
 * Client of a device that GridClient reserved; the session id names the reservation.
 */
public class ExecutionClient extends Client {

    private final String sessionId;

    ExecutionClient(GridClient grid, String host, int port, boolean secured, String sessionId, String urlPathPrefix) {
        super(host, port, secured, sessionId, urlPathPrefix);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}

package com.torlelin.client;

/**
 * Client used only to ping a remote server.
 */

public class PingJavaClient extends JavaClientBase {

    private JavaClientInternals internals;

    /**
     * Connection details of remote device.
     */
    PingJavaClient(String host, int port, boolean secured) {
        internals = new JavaClientInternals(host, port, secured, false, this);
    }

    /**
     * Connection details of remote device.
     */
    PingJavaClient(String host, int port, boolean secured, String sessionId, String urlPrefix) {
        internals = new JavaClientInternals(host, port, secured, sessionId, urlPrefix, this);
    }

    /**
     * Pings the server.
     */
    public void pingServer() {
        try {
            internals.pingServer();
        } catch (Exception e) {
            throw new InternalException(null, "Connectivity Exception, Failed to connect to External Host",
                    "INTERNAL_ERROR");
        }
    }

    /**
     * Return the type of the client.
     */
    @Override
    protected String getClientType() {
        return "JavaPing";
    }

    /**
     * Return the version of the client.
     */
    @Override
    protected String getVersion() {
        return "20.11";
    }


}

package com.torlelin.client;

/**
 * Base of the clients that talk to a device agent through JavaClientInternals.
 */
public abstract class JavaClientBase {

    /**
     * The type of the client, sent to the agent in the client ID.
     */
    protected abstract String getClientType();

    /**
     * The version of the client, sent to the agent in the client ID.
     */
    protected abstract String getVersion();
}

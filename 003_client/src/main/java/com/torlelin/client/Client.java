package com.torlelin.client;

import com.torlelin.client.log.ILogger;

import java.util.Map;

/**
 * Drives one device through its agent. Each command is the agent method of the same name.
 */
public class Client extends JavaClientBase {

    private final JavaClientInternals internals;

    Client(String host, int port, boolean secured, String sessionId, String urlPathPrefix) {
        internals = new JavaClientInternals(host, port, secured, sessionId, urlPathPrefix, this);
    }

    /**
     * Set logger instance to be used by the client instance for logging purposes
     */
    public void setLogger(ILogger logger) {
        internals.setLogger(logger);
    }

    /**
     * Locks the device that the grid reserved for this client's session. The agent resolves the
     * reserved device from the session of the client ID, so the query is empty.
     *
     * @param timeout how long to wait for the lock, in milliseconds
     */
    public void lockPreReservedDevice(int timeout) {
        if (internals.waitForDevice("", timeout) == null) {
            throw new InternalException(null, "Failed to lock the reserved device", "OPERATION_FAILURE");
        }
    }

    /**
     * @param key property name, for example device.os, device.sn or device.name
     * @return the property value
     */
    public String getDeviceProperty(String key) {
        return text(internals.executeInternally("getDeviceProperty", key));
    }

    /**
     * Sets a property of the device for this session.
     */
    public void setProperty(String key, String value) {
        internals.executeInternally("setProperty", key, value);
    }

    private static String text(Map<String, Object> result) {
        return result == null ? null : (String) result.get("text");
    }

    @Override
    protected String getClientType() {
        return "Java";
    }

    @Override
    protected String getVersion() {
        return "20.11";
    }
}

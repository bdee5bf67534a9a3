package com.torlelin.client;

/**
 * Called when the agent finds an element a listener was added for (for example a popup).
 */
public interface MobileListener {

    /**
     * @return true to run the interrupted command again, false to stop it
     */
    boolean recover(String type, String xpath) throws Exception;
}

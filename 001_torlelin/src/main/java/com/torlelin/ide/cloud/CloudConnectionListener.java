/*
 * Callbacks that CloudProvider dispatches through UIExecutor when its shared connection appears or
 * goes away.
 */
package com.torlelin.ide.cloud;

public interface CloudConnectionListener {
	
	void cloudConnected();
	
	void cloudDisconnected();

}

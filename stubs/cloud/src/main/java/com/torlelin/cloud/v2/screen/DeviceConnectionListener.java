// Stand-in for the cloud client's listener of open sessions.
package com.torlelin.cloud.v2.screen;

public interface DeviceConnectionListener {
	void deviceConnectionAdded(DeviceKey key);

	void deviceConnectionRemoved(DeviceKey key);
}

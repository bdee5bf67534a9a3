// Stand-in for the cloud client's message of a device's status.
package com.torlelin.cloud.v2.screen;

public class DeviceStatusNotification {

	public enum Status {
		ONLINE, OFFLINE
	}

	private Status status;

	public Status getStatus() {
		return status;
	}
}

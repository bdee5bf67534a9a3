// Stand-in for the cloud client's information on an open device.
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.pojo.Device;

public class DeviceInfo {
	private String name;
	private Device.OS os;
	private String osVersion;
	private String model;
	private String category;
	private String uid;
	private String agentVersion;
	private long reservationEnd;
	private long serverTime;

	public String getName() {
		return name;
	}

	public Device.OS getOs() {
		return os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getModel() {
		return model;
	}

	public String getCategory() {
		return category;
	}

	public String getUid() {
		return uid;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	/** The end of the reservation in the cloud's time; 0 for none. */
	public long getReservationEnd() {
		return reservationEnd;
	}

	public long getServerTime() {
		return serverTime;
	}
}

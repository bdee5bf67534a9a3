// Stand-in for the cloud client's key of a device.
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.pojo.Device;

public class DeviceKey {
	private final int id;

	public DeviceKey(Device device) {
		this.id = device.getId();
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DeviceKey && ((DeviceKey) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}

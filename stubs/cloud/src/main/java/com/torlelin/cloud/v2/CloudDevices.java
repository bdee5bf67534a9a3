// Stand-in for the cloud client's device API.
package com.torlelin.cloud.v2;

import com.google.gson.JsonObject;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.screen.DeviceConnection;

import java.util.Arrays;
import java.util.List;

public class CloudDevices {
	private final RestClient rest;

	CloudDevices(RestClient rest) {
		this.rest = rest;
	}

	/** The devices of the cloud with their status and holder. */
	public List<Device> getAvailable() {
		return Arrays.asList(RestClient.GSON.fromJson(rest.get("/api/v1/devices"), Device[].class));
	}

	/** A device; a CloudException with status 404 if the cloud does not know it. */
	public Device getDevice(int id) {
		return RestClient.GSON.fromJson(rest.get("/api/v1/devices/" + id), Device.class);
	}

	/** Releases the device; whether it was reserved. */
	public boolean releaseDevice(int id) {
		return rest.post("/api/v1/devices/" + id + "/release", (Object) null).getAsJsonObject().get("released")
				.getAsBoolean();
	}

	/** Reserves the device and opens a session to it; a BackendException if another user holds it. */
	public DeviceConnection openForAutomation(Device device, String productVariant) {
		JsonObject info = rest.post("/api/v1/devices/" + device.getId() + "/open?variant=" + productVariant,
				(Object) null).getAsJsonObject();
		return new DeviceConnection(rest, device, info);
	}
}

// Stand-in for the cloud client's device record.
package com.torlelin.cloud.v2.pojo;

import java.util.Objects;

/** A device of the cloud. Two records are equal when they are of the same device (id and serial). */
public class Device {

	public enum OS {
		ANDROID, IOS
	}

	public enum Status {
		AVAILABLE, IN_USE, CLEANUP
	}

	private int id;
	private String uid;
	private String name;
	private OS os;
	private String osVersion;
	private String model;
	private String manufacturer;
	private String currentUser;
	private Status status;

	public int getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/** The serial as a device query names it ({@code @serialnumber='...'}), for the device filter. */
	public String getSerialnumber() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public OS getOs() {
		return os;
	}

	public void setOs(OS os) {
		this.os = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getModel() {
		return model;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	/** The user who holds the device, or null. */
	public String getCurrentUser() {
		return currentUser;
	}

	public Status getStatus() {
		return status;
	}

	/** Takes the fresh state of the same device. */
	public void update(Device fresh) {
		name = fresh.name;
		os = fresh.os;
		osVersion = fresh.osVersion;
		model = fresh.model;
		manufacturer = fresh.manufacturer;
		currentUser = fresh.currentUser;
		status = fresh.status;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Device && ((Device) obj).id == id && Objects.equals(((Device) obj).uid, uid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, uid);
	}

	@Override
	public String toString() {
		return name + " (" + uid + ", " + status + (currentUser == null ? "" : " by " + currentUser) + ")";
	}
}

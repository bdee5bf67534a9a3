// Stand-in for the cloud client's decorator that hands every call to a cloud.
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Role;

public class ForwardingCloudClient<C extends Cloud> {
	private final C cloud;

	public ForwardingCloudClient(C cloud) {
		this.cloud = cloud;
	}

	public C getCloud() {
		return cloud;
	}

	public CloudDevices devices() {
		return cloud.devices();
	}

	public CloudApplications applications() {
		return cloud.applications();
	}

	public CloudUser currentUser() {
		return cloud.currentUser();
	}

	public SupportData supportData() {
		return cloud.supportData();
	}

	public String getUser() {
		return cloud.getUser();
	}

	public Role getProjectRole() {
		return cloud.getProjectRole();
	}

	public long getProjectId() {
		return cloud.getProjectId();
	}
}

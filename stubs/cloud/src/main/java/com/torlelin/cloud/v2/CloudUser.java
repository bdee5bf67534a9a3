// Stand-in for the cloud client's view of the user of the credentials.
package com.torlelin.cloud.v2;

import com.google.gson.JsonObject;
import com.torlelin.cloud.v2.pojo.Project;

public class CloudUser {
	private final RestClient rest;

	CloudUser(RestClient rest) {
		this.rest = rest;
	}

	public Project[] getProjects() {
		return RestClient.GSON.fromJson(rest.get("/api/v1/user").getAsJsonObject().get("projects"), Project[].class);
	}

	/** The access key of the user in the project of the credentials. */
	public String getAccessKey() {
		return rest.get("/api/v1/access-key").getAsJsonObject().get("accessKey").getAsString();
	}

	public boolean canUploadDeleteApplications() {
		JsonObject user = rest.get("/api/v1/user").getAsJsonObject();
		return user.get("canUploadDeleteApplications").getAsBoolean();
	}
}

// Stand-in for the cloud client's application API.
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.ApplicationUpload;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

public class CloudApplications {
	private final RestClient rest;

	CloudApplications(RestClient rest) {
		this.rest = rest;
	}

	public List<Application> get() {
		return Arrays.asList(RestClient.GSON.fromJson(rest.get("/api/v1/applications"), Application[].class));
	}

	public Application get(String id) {
		return RestClient.GSON.fromJson(rest.get("/api/v1/applications/" + id), Application.class);
	}

	/** Uploads an .apk or .ipa to the project; its new id. The same application and version twice is a 409. */
	public String upload(long projectId, ApplicationUpload upload) {
		String name = URLEncoder.encode(upload.getFile().getName(), StandardCharsets.UTF_8);
		return rest.post("/api/v1/applications?project=" + projectId + "&name=" + name,
				new FileEntity(upload.getFile(), ContentType.APPLICATION_OCTET_STREAM)).getAsJsonObject().get("id")
				.getAsString();
	}

	public void uninstall(int appId, int deviceId) {
		rest.post("/api/v1/applications/" + appId + "/uninstall?device=" + deviceId, (Object) null);
	}

	public void delete(Application app) {
		rest.delete("/api/v1/applications/" + app.getId());
	}
}

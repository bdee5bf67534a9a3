// Stand-in for the cloud client's user and password credentials in a given project.
package com.torlelin.cloud.v2;

import org.apache.http.HttpRequest;

public class BasicCloudAuthenticationWithProject extends BasicCloudAuthentication {
	private final long projectId;

	public BasicCloudAuthenticationWithProject(String user, String password, long projectId, String projectName) {
		super(user, password);
		this.projectId = projectId;
	}

	@Override
	public void authenticate(HttpRequest request) {
		super.authenticate(request);
		request.setHeader("X-Project-Id", String.valueOf(projectId));
	}
}

// Stand-in for the cloud client's access-key credentials.
package com.torlelin.cloud.v2;

import org.apache.http.HttpRequest;

public class AccessKeyCloudAuthentication implements CloudAuthentication {
	private final String accessKey;

	public AccessKeyCloudAuthentication(String accessKey) {
		this.accessKey = accessKey;
	}

	@Override
	public void authenticate(HttpRequest request) {
		request.setHeader("Authorization", "Bearer " + accessKey);
	}
}

// Stand-in for the cloud client's user and password credentials.
package com.torlelin.cloud.v2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpRequest;

public class BasicCloudAuthentication implements CloudAuthentication {
	private final String user;
	private final String password;

	public BasicCloudAuthentication(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	public void authenticate(HttpRequest request) {
		request.setHeader("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
	}
}

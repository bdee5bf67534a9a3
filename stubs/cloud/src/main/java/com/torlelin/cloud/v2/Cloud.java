// Stand-in for the device cloud's client: the REST API of the cloud at a URL.
package com.torlelin.cloud.v2;

import com.google.gson.JsonObject;
import com.torlelin.cloud.v2.pojo.Role;

/** A connection to the cloud; the user, role and project are those of the credentials. */
public class Cloud implements AutoCloseable {

	private final String url;
	private final ProxyInformation proxyInformation;
	final RestClient rest;
	private JsonObject user;

	public Cloud(String url, CloudAuthentication authentication, ProxyInformation proxyInformation) {
		this(url, authentication, null, 300, proxyInformation);
	}

	/** @param timeoutSeconds how long a request may take */
	public Cloud(String url, CloudAuthentication authentication, CloudErrorListener errorListener,
			int timeoutSeconds, ProxyInformation proxyInformation) {
		this.url = url;
		this.proxyInformation = proxyInformation;
		this.rest = new RestClient(url, authentication, proxyInformation, timeoutSeconds, (r, e) -> {
			if (errorListener != null) {
				errorListener.errorOccurred(this, e);
			}
		});
	}

	public String getUrl() {
		return url;
	}

	public ProxyInformation getProxyInformation() {
		return proxyInformation;
	}

	public CloudDevices devices() {
		return new CloudDevices(rest);
	}

	public CloudApplications applications() {
		return new CloudApplications(rest);
	}

	public CloudUser currentUser() {
		return new CloudUser(rest);
	}

	public SupportData supportData() {
		return new SupportData(rest);
	}

	private synchronized JsonObject user() {
		if (user == null) {
			user = rest.get("/api/v1/user").getAsJsonObject();
		}
		return user;
	}

	public String getUser() {
		return user().get("name").getAsString();
	}

	public Role getProjectRole() {
		return Role.valueOf(user().get("role").getAsString());
	}

	public long getProjectId() {
		return user().get("projectId").getAsLong();
	}

	@Override
	public void close() {
		rest.close();
	}
}

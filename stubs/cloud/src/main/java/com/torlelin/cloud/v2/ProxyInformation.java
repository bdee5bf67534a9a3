// Stand-in for the cloud client's HTTP proxy settings.
package com.torlelin.cloud.v2;

import java.util.Objects;

public class ProxyInformation {
	final String host;
	final int port;
	final String user;
	final String password;

	public ProxyInformation(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProxyInformation)) {
			return false;
		}
		ProxyInformation o = (ProxyInformation) obj;
		return port == o.port && Objects.equals(host, o.host) && Objects.equals(user, o.user)
				&& Objects.equals(password, o.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port, user, password);
	}
}

// Stand-in for the cloud client's credentials.
package com.torlelin.cloud.v2;

import org.apache.http.HttpRequest;

public interface CloudAuthentication {
	/** Adds the credentials to a request. */
	void authenticate(HttpRequest request);
}

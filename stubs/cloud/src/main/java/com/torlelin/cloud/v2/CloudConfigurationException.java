// Stand-in for the cloud client's error for a connection that is not set up.
package com.torlelin.cloud.v2;

public class CloudConfigurationException extends CloudException {
	private static final long serialVersionUID = 1L;

	public CloudConfigurationException(String message) {
		super(0, message, null);
	}
}

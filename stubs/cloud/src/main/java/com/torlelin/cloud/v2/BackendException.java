// Stand-in for the cloud client's error for a request the cloud refused, with the cloud's message.
package com.torlelin.cloud.v2;

public class BackendException extends CloudException {
	private static final long serialVersionUID = 1L;

	public BackendException(int statusCode, String message, Throwable cause) {
		super(statusCode, message, cause);
	}
}

// Stand-in for the cloud client's error: unchecked, with the HTTP status (0 when no reply came).
package com.torlelin.cloud.v2;

public class CloudException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public CloudException(int statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}

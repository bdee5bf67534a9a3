// Stand-in for a device cloud error: carries the HTTP status the cloud answers with.
package com.torlelin.standin;

public class DeviceException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public final int status;

	public DeviceException(int status, String message) {
		super(message);
		this.status = status;
	}
}

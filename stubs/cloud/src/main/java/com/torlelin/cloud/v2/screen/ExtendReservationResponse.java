// Stand-in for the cloud client's answer to a reservation extension.
package com.torlelin.cloud.v2.screen;

public class ExtendReservationResponse {
	private final String error;
	private final long reservationEnd;
	private final long serverTime;

	ExtendReservationResponse(String error, long reservationEnd, long serverTime) {
		this.error = error;
		this.reservationEnd = reservationEnd;
		this.serverTime = serverTime;
	}

	/** Why the cloud refused, or null. */
	public String getError() {
		return error;
	}

	public long getReservationEnd() {
		return reservationEnd;
	}

	public long getServerTime() {
		return serverTime;
	}
}

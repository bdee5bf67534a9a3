// Stand-in for the cloud client's listener of a session's end.
package com.torlelin.cloud.v2.screen;

public interface CloseListener {
	/** 4001: the reservation ended; 1006: the connection was lost. */
	void closed(int statusCode, String reason);
}

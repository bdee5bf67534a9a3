// Stand-in for the cloud client's message of a command the device ran.
package com.torlelin.cloud.v2.screen;

public class CommandNotification {
	private String content;

	public String getContent() {
		return content;
	}
}

// Stand-in for the cloud client's message of an application installation.
package com.torlelin.cloud.v2.screen;

public class AppInstallNotification {
	private String result;

	public String getResult() {
		return result;
	}
}

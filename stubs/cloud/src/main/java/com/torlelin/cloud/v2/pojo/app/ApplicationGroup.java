// Stand-in for the cloud client's group of the versions of one application.
package com.torlelin.cloud.v2.pojo.app;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;

/** The versions of one application; the current index picks the version in use. */
public abstract class ApplicationGroup {

	private transient int currentIndex;

	public abstract String getName();

	public abstract Device.OS getOsType();

	/** The application of the current version, or null for a web application. */
	public abstract Application getCurrentApp();

	public abstract String[] getVersions();

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
}

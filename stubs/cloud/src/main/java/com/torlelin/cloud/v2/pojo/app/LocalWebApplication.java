// Stand-in for the cloud client's web application: a URL the user opens in the device's browser.
package com.torlelin.cloud.v2.pojo.app;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;

import java.util.Comparator;

public class LocalWebApplication extends ApplicationGroup {
	private String url;
	private Device.OS osType;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Device.OS getOsType() {
		return osType;
	}

	public void setOsType(Device.OS osType) {
		this.osType = osType;
	}

	public boolean isValid() {
		return url != null && !url.isEmpty() && osType != null;
	}

	@Override
	public String getName() {
		return url;
	}

	@Override
	public Application getCurrentApp() {
		return null;
	}

	@Override
	public String[] getVersions() {
		return new String[0];
	}

	/** By URL, then by OS. */
	public static Comparator<LocalWebApplication> comparator() {
		return Comparator.comparing(LocalWebApplication::getUrl).thenComparing(LocalWebApplication::getOsType);
	}
}

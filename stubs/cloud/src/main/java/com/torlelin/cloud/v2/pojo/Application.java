// Stand-in for the cloud client's application record.
package com.torlelin.cloud.v2.pojo;

/** An application uploaded to the cloud, in one version. */
public class Application {
	private int id;
	private long projectId;
	private String name;
	private String applicationName;
	private String applicationIcon;
	private String packageName;
	private String mainActivity;
	private String bundleIdentifier;
	private String version;
	private Device.OS osType;
	private long createdAt;

	public int getId() {
		return id;
	}

	/** Android: package/activity; iOS: the bundle identifier. */
	public String getName() {
		return name;
	}

	public String getApplicationName() {
		return applicationName;
	}

	/** The icon, a Base64 image. */
	public String getApplicationIcon() {
		return applicationIcon;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getMainActivity() {
		return mainActivity;
	}

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public String getVersion() {
		return version;
	}

	public boolean hasVersion() {
		return version != null && !version.isEmpty();
	}

	public Device.OS getOsType() {
		return osType;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public boolean canBeUsedByProject(long project) {
		return projectId == project;
	}
}

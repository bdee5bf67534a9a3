// Stand-in for an application uploaded to the device cloud.
package com.torlelin.standin;

import java.io.File;

/** An application uploaded to the stand-in cloud; its file lives in the data folder. */
public class StandinApp {
	public int id;
	public long projectId;
	public String os;
	public String packageName;
	public String mainActivity;
	public String applicationName;
	public String version;
	public long createdAt;
	public String file;

	public boolean isAndroid() {
		return "ANDROID".equals(os);
	}

	/** Android: package/activity; iOS: the bundle identifier. */
	public String getName() {
		return isAndroid() ? packageName + "/" + mainActivity : packageName;
	}

	public File getFile(File dataDir) {
		return new File(dataDir, file);
	}
}

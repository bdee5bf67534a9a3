// Stand-in for the cloud client's upload of an application file.
package com.torlelin.cloud.v2.pojo;

import java.io.File;

public class ApplicationUpload {
	private final File file;

	public ApplicationUpload(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}

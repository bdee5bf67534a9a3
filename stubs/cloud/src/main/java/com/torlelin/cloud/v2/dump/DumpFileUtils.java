// Stand-in for the maker's dump model: facts read from a dump file.
package com.torlelin.cloud.v2.dump;

import com.torlelin.cloud.v2.pojo.Device;

public class DumpFileUtils {

	private DumpFileUtils() {
	}

	/** The OS of the device the dump was taken from; null when the file does not tell. */
	public static Device.OS getOs(DumpFile<?> file) {
		return file.metadata == null ? null : file.metadata.os;
	}
}

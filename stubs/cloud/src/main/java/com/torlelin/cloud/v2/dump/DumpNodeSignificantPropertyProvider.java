// Stand-in for the maker's dump model: the attributes that identify a UI node, per device OS.
package com.torlelin.cloud.v2.dump;

import com.torlelin.cloud.v2.pojo.Device;

import java.util.Arrays;
import java.util.List;

public class DumpNodeSignificantPropertyProvider {

	private static final List<String> TEXT = Arrays.asList("text", "label", "value");

	private static final DumpNodeSignificantPropertyProvider ANDROID = new DumpNodeSignificantPropertyProvider(
			"id", "resource-id", "content-desc", "text", "class");
	private static final DumpNodeSignificantPropertyProvider IOS = new DumpNodeSignificantPropertyProvider(
			"id", "name", "label", "text", "value", "class");
	private static final DumpNodeSignificantPropertyProvider ANY = new DumpNodeSignificantPropertyProvider(
			"id", "resource-id", "name", "content-desc", "label", "text", "value", "class");

	private final List<String> properties;

	private DumpNodeSignificantPropertyProvider(String... properties) {
		this.properties = Arrays.asList(properties);
	}

	/** The provider of the OS; for an unknown OS (null) the properties of all. */
	public static DumpNodeSignificantPropertyProvider byOs(Device.OS os) {
		if (os == Device.OS.ANDROID) {
			return ANDROID;
		}
		return os == Device.OS.IOS ? IOS : ANY;
	}

	/** The identifying attributes, the most significant first. */
	List<String> getProperties() {
		return properties;
	}

	/** True for the attributes that hold the visible text of a node. */
	boolean isText(String property) {
		return TEXT.contains(property);
	}
}

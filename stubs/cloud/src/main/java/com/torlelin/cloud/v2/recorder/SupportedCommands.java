// Stand-in for the maker's recorder model: the kinds of recorded commands and their arguments.
package com.torlelin.cloud.v2.recorder;

/**
 * Arguments by command: CLICK an element; SEND_KEYS "text" to the focused field; SEND_KEYS_TO an element its "text";
 * MOVE_TO a tap at the screen point "x", "y"; MOVE a swipe from "x", "y" to "toX", "toY"; DEVICE_ACTION a device key
 * "action" (Home, Back, Menu, Enter, Volume Up, Volume Down).
 */
public enum SupportedCommands {
	CLICK("Click", true), //
	SEND_KEYS("Send Keys", false, "text"), //
	SEND_KEYS_TO("Send Keys To Element", true, "text"), //
	MOVE_TO("Tap At Point", false, "x", "y"), //
	MOVE("Swipe", false, "x", "y", "toX", "toY"), //
	DEVICE_ACTION("Device Action", false, "action");

	private final String prettyName;
	final boolean hasElement;
	final String[] argumentNames;

	SupportedCommands(String prettyName, boolean hasElement, String... argumentNames) {
		this.prettyName = prettyName;
		this.hasElement = hasElement;
		this.argumentNames = argumentNames;
	}

	public String getPrettyName() {
		return prettyName;
	}
}

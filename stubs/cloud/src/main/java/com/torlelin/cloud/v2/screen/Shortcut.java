// Stand-in for the cloud client's device keys.
package com.torlelin.cloud.v2.screen;

public enum Shortcut {
	HOME, BACK, RECENT_APPS, POWER, UNLOCK, CHANGE_ORIENTATION
}

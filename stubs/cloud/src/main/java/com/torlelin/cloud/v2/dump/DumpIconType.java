// Stand-in for the maker's dump model: the icon kind of a UI node in the dump tree.
package com.torlelin.cloud.v2.dump;

public enum DumpIconType {
	BUTTON, SLIDER, VIEW, TEXT_FIELD, IMAGE, WEB
}

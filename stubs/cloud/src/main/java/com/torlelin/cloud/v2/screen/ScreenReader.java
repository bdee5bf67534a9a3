// Stand-in for the cloud client's sink of screen frames.
package com.torlelin.cloud.v2.screen;

public interface ScreenReader {
	/** A new frame: a PNG image in buf[offset, offset + length). */
	void newScreen(ScreenResponse response, byte[] buf, int offset, int length);
}

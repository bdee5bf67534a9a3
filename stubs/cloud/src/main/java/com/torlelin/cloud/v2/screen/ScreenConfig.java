// Stand-in for the cloud client's size of a screen frame.
package com.torlelin.cloud.v2.screen;

public class ScreenConfig {
	private final int width;
	private final int height;

	public ScreenConfig(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

// Stand-in for the cloud client's description of a screen frame.
package com.torlelin.cloud.v2.screen;

public class ScreenResponse {
	private final ScreenConfig config;
	private final int frame;

	public ScreenResponse(ScreenConfig config, int frame) {
		this.config = config;
		this.frame = frame;
	}

	public ScreenConfig getConfig() {
		return config;
	}

	@Override
	public String toString() {
		return "frame " + frame + " " + config.getWidth() + "x" + config.getHeight();
	}
}

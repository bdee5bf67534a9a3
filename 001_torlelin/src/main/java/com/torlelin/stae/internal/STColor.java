/*
 * Names three colors in the JFace color registry and looks them up by key; matches tells whether a
 * property change event concerns that color.
 */
package com.torlelin.stae.internal;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public enum STColor {
	UNIQUE_PROPERTY("uniqueProperty"),
	DISCONNECTED("disconnected"),
	COLOR_THEME("colorTheme");

	private static final String PREFIX = "com.torlelin.stae.ui.";

	private final String key;

	private STColor(String key) {
		// Keys are prefixed, so COLOR_THEME reads "com.torlelin.stae.ui.colorTheme".
		this.key = PREFIX + key;
	}

	public Color get() {
		return JFaceResources.getColorRegistry().get(key);
	}

	public RGB getRGB() {
		return JFaceResources.getColorRegistry().getRGB(key);
	}

	public boolean matches(PropertyChangeEvent event) {
		return key.equals(event.getProperty());
	}
}

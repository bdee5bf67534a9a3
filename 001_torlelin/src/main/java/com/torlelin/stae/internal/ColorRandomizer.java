/*
 * Gives each child control of a composite a system background color, stepping through a fixed
 * palette of seven colors from a random start.
 */
package com.torlelin.stae.internal;

import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ColorRandomizer {
	private static final int[] COLORS = new int[] {
			SWT.COLOR_BLUE,
			SWT.COLOR_MAGENTA,
			SWT.COLOR_RED,
			SWT.COLOR_DARK_YELLOW,
			SWT.COLOR_GREEN,
			SWT.COLOR_YELLOW,
			SWT.COLOR_DARK_GRAY };

	public static void applyTo(Composite parent) {
		Display display = parent.getDisplay();
		int i = new Random().nextInt(COLORS.length);

		for (Control control : parent.getChildren()) {
			control.setBackground(display.getSystemColor(COLORS[i]));
			// Wraps back to the first color after the last; a start of 5 colors the children
			// YELLOW, DARK_GRAY, BLUE, MAGENTA and so on.
			i++;
			if (i == COLORS.length) {
				i = 0;
			}
		}
	}
}

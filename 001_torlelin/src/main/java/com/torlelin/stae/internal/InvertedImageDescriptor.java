/*
 * drawCompositeImage draws a single image at the origin through a per-zoom provider. That provider
 * fetches the source's image data for the requested zoom and inverts its colours. getSize reports
 * the source's dimensions at 100% zoom.
 */
package com.torlelin.stae.internal;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

/**
 * An image with the colours of its source inverted (for dark themes); transparency is kept.
 */
public class InvertedImageDescriptor extends CompositeImageDescriptor {

	private final ImageDescriptor source;

	public InvertedImageDescriptor(ImageDescriptor source) {
		this.source = source;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		drawImage(zoom -> {
			ImageData data = source.getImageData(zoom);
			if (data == null) {
				return null;
			}
			PaletteData palette = data.palette;
			// Indexed images invert only their palette entries, e.g. (255,0,0) becomes
			// (0,255,255). Pixel indices stay the same, so a transparent pixel index keeps its
			// meaning.
			if (!palette.isDirect) {
				for (int i = 0; i < palette.colors.length; i++) {
					palette.colors[i] = invert(palette.colors[i]);
				}
				return data;
			}
			// Direct palettes map each pixel to RGB, invert it and map it back. Alpha data is
			// stored apart from the pixel values and is left as it is.
			for (int y = 0; y < data.height; y++) {
				for (int x = 0; x < data.width; x++) {
					data.setPixel(x, y, palette.getPixel(invert(palette.getRGB(data.getPixel(x, y)))));
				}
			}
			return data;
		}, 0, 0);
	}

	@Override
	protected Point getSize() {
		// A source without data at 100% gives a 0 by 0 size.
		ImageData data = source.getImageData(100);
		return data == null ? new Point(0, 0) : new Point(data.width, data.height);
	}

	private static RGB invert(RGB rgb) {
		return new RGB(255 - rgb.red, 255 - rgb.green, 255 - rgb.blue);
	}
}

package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.screen.ScreenConfig;
import com.torlelin.cloud.v2.screen.ScreenReader;
import com.torlelin.cloud.v2.screen.ScreenResponse;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.internal.STColor;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.ui.UIExecutor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Canvas to view the device screen.
 * <p>
 * This is a simple canvas that displays an image.
 */
public class ScreenCanvas extends Canvas implements ScreenReader {

	private static final boolean DEBUG = Boolean
			.parseBoolean(Platform.getDebugOption("com.torlelin.stae.ui/debug/screenCanvas")); //$NON-NLS-1$

	/** How long, in milliseconds, highlighted nodes stay visible. */
	private static final int HIGHLIGHTING_SHOW_TIME = 3000;

	/** Margin ratio between the available width and the estimated text width. */
	private static final double COEFF = 1.2;

	/** The scaling done between the image and the actual image shown. */
	private double scale = 1;

	private Image image = null;
	private Rectangle imageBounds;

	private final Executor executor;

	private final AtomicReference<ImageData> nextImage = new AtomicReference<ImageData>();

	private volatile ScreenConfig screenConfig;

	private final List<Rectangle> highlighting = new ArrayList<>();
	private long highlightingVisibleTill = 0L;

	private boolean recording = false;

	private volatile boolean isClosed;
	private volatile String reason;

	private final AtomicBoolean offline = new AtomicBoolean();

	private static class CachedFont {
		final int width;
		final int height;
		final String text;
		final Font font;
		final FontDescriptor descriptor;

		public CachedFont(int width, int height, String text, Font font, FontDescriptor descriptor) {
			this.width = width;
			this.height = height;
			this.text = text;
			this.font = font;
			this.descriptor = descriptor;
		}

		public void dispose() {
			if (descriptor != null) {
				descriptor.destroyFont(font);
			}
		}
	}

	private CachedFont cachedFont;

	/** Disposes the cached font if any. */
	private void disposeCachedFont() {
		if (cachedFont != null) {
			cachedFont.dispose();
			cachedFont = null;
		}
	}

	/** Returns the scaling between the image and the image shown. */
	public double getScale() {
		return scale;
	}

	/** Returns the latest configuration received. */
	public ScreenConfig getScreenConfig() {
		return screenConfig;
	}

	/**
	 * Returns the currently known image width
	 */
	public int getImageWidth() {
		ScreenConfig temp = screenConfig;
		return temp != null ? temp.getWidth() : -1;
	}

	/**
	 * Returns the currently known image height
	 */
	public int getImageHeight() {
		ScreenConfig temp = screenConfig;
		return temp != null ? temp.getHeight() : -1;
	}

	/**
	 * Returns a clone of the current image. Null if there is no image. The clone
	 * should be disposed by the caller, as the original image may be disposed.
	 */
	public Image getImage() {
		return clone(image);
	}

	private static Image clone(Image image) {
		if (image == null) {
			return null;
		} else {
			return new Image(image.getDevice(), image, SWT.IMAGE_COPY);
		}
	}

	public ScreenCanvas(Composite parent, int style) {
		super(parent, style);
		executor = UIExecutor.forControl(this);
		addListener(SWT.Paint, e -> paint(e.gc));
	}

	private void paint(GC gc) {
		ImageData newImageData = nextImage.getAndSet(null);
		if (newImageData != null) {
			disposeImage();
			try {
				image = new Image(getDisplay(), newImageData);
				imageBounds = image.getBounds();
			} catch (SWTException e) {
				STPlugin.log("Error creating image", e);
			}
		}
		Point size = getSize();
		if (isClosed || offline.get()) {
			if (image != null) {
				Image bufferImage = new Image(getDisplay(), size.x, size.y);
				try {
					GC bufferGC = new GC(bufferImage);
					try {
						drawClosedStateImage(bufferGC, size);
						gc.drawImage(bufferImage, 0, 0);
					} finally {
						bufferGC.dispose();
					}
				} finally {
					bufferImage.dispose();
				}
			} else {
				drawDisconnectedImage(gc, size);
			}
		} else {
			if (image != null) {
				drawImage(gc, size);
				if (!highlighting.isEmpty()) {
					if (System.currentTimeMillis() < highlightingVisibleTill) {
						drawRectangles(gc);
					} else {
						highlighting.clear();
					}
				}
				if (recording) {
					drawRecordingRectangle(gc, image.getBounds());
				}
			} else {
				gc.drawString(DeviceMessages.ScreenCanvas_connecting, 4, 4, true);
			}
		}
	}

	private void drawClosedStateImage(GC gc, Point size) {
		gc.fillRectangle(0, 0, size.x, size.y);
		gc.setAlpha(85);
		drawImage(gc, size);
		gc.setAlpha(255);
		String text = getReason();
		if (text != null) {
			int width = (int) Math.round(imageBounds.width * scale);
			int height = (int) Math.round(imageBounds.height * scale);
			if (cachedFont == null || cachedFont.font.isDisposed() || width != cachedFont.width
					|| height != cachedFont.height || !text.equals(cachedFont.text)) {
				disposeCachedFont();
				cachedFont = estimateFont(gc, text, width, height);
			}
			gc.setFont(cachedFont.font);
			Point textSize = gc.stringExtent(text);
			int tHeight = textSize.y;
			int tWidth = textSize.x;
			int arc = tHeight * 3 / 2;
			gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
			gc.fillRoundRectangle(width / 2 - tWidth / 2 - tHeight, height / 2 - tHeight, tWidth + 2 * tHeight,
					tHeight * 2, arc, arc);
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
			gc.drawString(text, width / 2 - tWidth / 2, height / 2 - tHeight / 2, true);
		}
	}

	/**
	 * Creates an estimated font for the specified text and size.
	 */
	private CachedFont estimateFont(GC gc, String text, int width, int height) {
		Font headerFont = JFaceResources.getHeaderFont();
		gc.setFont(headerFont);
		Point textSize = gc.stringExtent(text);
		if (estimateWidth(textSize) > width) {
			// header font is too big, use default font instead
			if (DEBUG)
				System.out.println("ScreenCanvas.use default font"); //$NON-NLS-1$
			return new CachedFont(width, height, text, JFaceResources.getDefaultFont(), null);
		} else if ((double) width / estimateWidth(textSize) > COEFF) {
			// create a bigger font and check if it fits
			FontDescriptor headerDescriptor = FontDescriptor.createFrom(headerFont);
			Font candidate = headerFont;
			for (int i = 1; i < 8; i++) {
				// check font bigger by one size
				Font increasedFont = headerDescriptor.increaseHeight(i).createFont(getDisplay());
				gc.setFont(increasedFont);
				if (estimateWidth(gc.stringExtent(text)) * COEFF > width) {
					// too big, stick to previous one
					headerDescriptor.destroyFont(increasedFont);
					break;
				} else {
					// big enough, try a bigger one next
					headerDescriptor.destroyFont(candidate);
					candidate = increasedFont;
				}
			}
			if (DEBUG)
				System.out.println("ScreenCanvas.use font height=" + candidate.getFontData()[0].getHeight());
			return new CachedFont(width, height, text, candidate, headerDescriptor);
		} else {
			// header font OK
			if (DEBUG)
				System.out.println("ScreenCanvas.use header font"); //$NON-NLS-1$
			return new CachedFont(width, height, text, headerFont, null);
		}
	}

	private static int estimateWidth(Point textSize) {
		return textSize.x + 2 * textSize.y;
	}

	/** Fills the gc with a disconnected image. */
	private void drawDisconnectedImage(GC gc, Point size) {
		Image image = STImage.DISCONNECTED.get();
		Rectangle imageRec = image.getBounds();
		double scale = Math.min((double) size.x / imageRec.width, (double) size.y / imageRec.height);
		if (scale > 1) {
			scale = 1;
		}
		gc.fillRectangle(0, 0, size.x, size.y);
		int destWidth = (int) (imageRec.width * scale);
		int destHeight = (int) (imageRec.height * scale);
		int destX = (size.x - destWidth) / 2;
		int destY = (size.y - destHeight) / 2;
		gc.drawImage(image, 0, 0, imageRec.width, imageRec.height, destX, destY, destWidth, destHeight);
		String text = getReason();
		if (text != null) {
			gc.setForeground(STColor.DISCONNECTED.get());
			FontDescriptor descriptor = FontDescriptor.createFrom(JFaceResources.getHeaderFont());
			Font font = descriptor.setStyle(SWT.NORMAL).increaseHeight(1).createFont(getDisplay());
			gc.setFont(font);
			Point textSize = gc.textExtent(text);
			gc.drawString(text, (size.x - textSize.x) / 2, destY - textSize.y - 4, true);
			descriptor.destroyFont(font);
		}
	}

	/** Fills the gc with the current image. */
	private void drawImage(GC gc, Point size) {
		double scale = Math.min((double) size.x / imageBounds.width, (double) size.y / imageBounds.height);
		this.scale = scale;
		int destWidth = (int) (imageBounds.width * scale);
		int destHeight = (int) (imageBounds.height * scale);
		gc.drawImage(image, 0, 0, imageBounds.width, imageBounds.height, 0, 0, destWidth, destHeight);
		if (gc.getAlpha() == 255) {
			if (destWidth < size.x) {
				gc.fillRectangle(destWidth, 0, size.x - destWidth, size.y);
			}
			if (destHeight < size.y) {
				gc.fillRectangle(0, destHeight, size.x, size.y - destHeight);
			}
		}
	}

	private void drawRectangles(GC gc) {
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GREEN));
		gc.setLineWidth(2);
		for (Rectangle r : highlighting) {
			gc.drawRectangle((int) (r.x * scale), (int) (r.y * scale), (int) (r.width * scale),
					(int) (r.height * scale));
		}
	}

	private void drawRecordingRectangle(GC gc, Rectangle size) {
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		gc.setLineWidth(3);
		gc.drawRectangle(1, 1, (int) (size.width * scale) - 3, (int) (size.height * scale) - 3);
		gc.drawRoundRectangle(1, 1, (int) (size.width * scale) - 3, (int) (size.height * scale) - 3, 20, 20);
	}

	@Override
	public void dispose() {
		disposeImage();
		disposeCachedFont();
		super.dispose();
	}

	/** Disposes the image if not null. */
	private void disposeImage() {
		if (image != null) {
			image.dispose();
			image = null;
		}
	}

	@Override
	public void newScreen(ScreenResponse response, byte[] buf, int offset, int length) {
		if (DEBUG)
			System.out.println("ScreenCanvas.newScreen " + length + " bytes," + response); //$NON-NLS-1$ //$NON-NLS-2$
		screenConfig = response.getConfig();
		try {
			ImageData imageData = new ImageData(new ByteArrayInputStream(buf, offset, length));
			nextImage.set(imageData);
			// if the queue is not empty, the previous repaint executor may have
			// not run yet, which is fine, since nextImage is always drawn.
			executor.execute(this::redraw);
		} catch (SWTException e) {
			STPlugin.logWarning("Invalid image received from cloud", e); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the nodes to highlight, and issues a redraw if they changed. The
	 * highlighting stays visible for a limited time, after which a timer
	 * triggers a redraw that clears it.
	 */
	public void setTemporaryHighlighting(List<DumpNode> nodes) {
		List<Rectangle> newHighlighting = new ArrayList<>(nodes.size());
		for (DumpNode node : nodes) {
			if (node.hasCoordinates()) {
				newHighlighting.add(new Rectangle(node.getX().intValue(), node.getY().intValue(),
						node.getWidth().intValue(), node.getHeight().intValue()));
			}
		}
		if (!newHighlighting.equals(highlighting)) {
			highlighting.clear();
			highlighting.addAll(newHighlighting);
			redraw();
		}
		// extend the visibility; earlier timers won't redraw before it elapses
		highlightingVisibleTill = System.currentTimeMillis() + HIGHLIGHTING_SHOW_TIME;
		if (!highlighting.isEmpty()) {
			getDisplay().timerExec(HIGHLIGHTING_SHOW_TIME, () -> {
				if (!highlighting.isEmpty() && System.currentTimeMillis() >= highlightingVisibleTill) {
					redraw();
				}
			});
		}
	}

	/** Sets whether the canvas should draw a red recording rectangle. */
	public void setRecording(boolean recording) {
		this.recording = recording;
	}
	
	public void close(String reason) {
		if (DEBUG)
			System.out.println("ScreenCanvas.close " + reason); //$NON-NLS-1$
		if (isClosed)
			return;
		isClosed = true;
		this.reason = Objects.requireNonNull(reason, "reason"); //$NON-NLS-1$
		executor.execute(this::redraw);
	}
	
	private String getReason() {
		return isClosed ? reason : DeviceMessages.ScreenCanvas_offline;
	}

	public void setOffline(boolean offline) {
		if (this.offline.getAndSet(offline) != offline) {
			executor.execute(this::redraw);
		}
	}

}

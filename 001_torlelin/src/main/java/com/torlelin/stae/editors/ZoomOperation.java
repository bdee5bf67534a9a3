/*
 * Zoom actions for an image toolbar, each pairing a tool tip text with an icon and able to create
 * its own tool item.
 */
package com.torlelin.stae.editors;

import com.torlelin.stae.internal.STImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public enum ZoomOperation {
	IN						("Zoom In"			, STImage.ZOOM_IN),
	OUT						("Zoom Out"			, STImage.ZOOM_OUT),
	FIT_TO_SCREEN			("Fit to screen"	, STImage.ZOOM_FIT_SCREEN),;
	
	final String title;
	final STImage image;

	private ZoomOperation(String title, STImage image) {
		this.title = title;
		this.image = image;
	}

	public ToolItem createToolItem(ToolBar toolbar) {
		// Fit to screen becomes a toggling check item, while in and out are plain push buttons.
		// The constant is stored as item data so handlers can read the operation back from the
		// item.
		final ToolItem item  = new ToolItem(toolbar, (this != FIT_TO_SCREEN ? SWT.PUSH : SWT.CHECK));
		item.setToolTipText(title);
		item.setData(this);
		item.setImage(image.get());
		return item;
	}
}

/*
 * Table label provider for Property rows. Column 0 shows the type and every other column shows the
 * value. Rows whose property is unique get the unique-property background colour. No images or
 * foreground colours are supplied.
 */
package com.torlelin.stae.views;

import com.torlelin.stae.core.dump.Property;
import com.torlelin.stae.internal.STColor;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Key and value columns of a {@link Property} row; unique properties get the unique-property colour.
 */
public class DumpPropertiesLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// Elements must be Property instances, or the cast throws ClassCastException.
		Property property = (Property) element;
		return columnIndex == 0 ? property.getType() : property.getValue();
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	@Override
	public Color getBackground(Object element, int columnIndex) {
		// null lets the table use its default background.
		return ((Property) element).isUnique() ? STColor.UNIQUE_PROPERTY.get() : null;
	}
}

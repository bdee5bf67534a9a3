/*
 * Gives table text for compilation units. Column 0 shows the unit's file name without its
 * extension, and any other column shows the name of the unit's parent. No column has an image.
 */
package com.torlelin.stae.wizard;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels a test compilation unit with its type name and its package.
 */
public class TestLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		ICompilationUnit unit = (ICompilationUnit) element;
		if (columnIndex == 0) {
			String name = unit.getElementName();
			// Drops the five characters of ".java", so "LoginTest.java" shows as "LoginTest". A
			// name without that suffix is shown whole.
			return name.endsWith(".java") ? name.substring(0, name.length() - 5) : name;
		}
		return unit.getParent().getElementName();
	}
}

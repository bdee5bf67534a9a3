/*
 * Wires column header clicks to device sorting for a JFace column viewer. setSortFunction installs
 * one shared DeviceComparator, and each click changes its key or direction, updates the header
 * indicator and refreshes. Subclasses supply access to the sort column and direction on their
 * widget.
 */
package com.torlelin.stae.internal.viewers;

import com.torlelin.cloud.v2.pojo.Device;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;

abstract class AbstractViewerBuilder<TC extends Item, V extends ColumnViewer> implements ViewerBuilder<TC> {

	protected final V viewer;

	public AbstractViewerBuilder(V viewer) {
		this.viewer = viewer;
	}

	@Override
	public void setSortFunction(TC column, Function<Device, Comparable<?>> function) {
		// The comparator is installed only once and is shared by every column, so later columns
		// just add click listeners.
		if (viewer.getComparator() == null) {
			viewer.setComparator(new DeviceComparator());
		}
		column.addListener(SWT.Selection, e -> {
			DeviceComparator comparator = (DeviceComparator) viewer.getComparator();
			if (getSortColumn() == column) {
				comparator.toggleDirection();
			} else {
				comparator.setFunction(function);
			}
			setSortColumn(column);
			setSortDirection(comparator.isAscending() ? SWT.UP : SWT.DOWN);
			viewer.refresh(false);
		});
	}

	protected abstract TC getSortColumn();

	protected abstract void setSortColumn(TC column);

	protected abstract void setSortDirection(int direction);

}

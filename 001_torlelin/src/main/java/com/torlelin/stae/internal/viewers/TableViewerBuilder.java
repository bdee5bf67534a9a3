/*
 * Adapts the sorting builder to a TableViewer by reading and writing the sort column and direction
 * on its underlying Table, which draws the header sort indicator.
 */
package com.torlelin.stae.internal.viewers;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableColumn;

class TableViewerBuilder extends AbstractViewerBuilder<TableColumn, TableViewer> {

	public TableViewerBuilder(TableViewer viewer) {
		super(viewer);
	}

	@Override
	protected TableColumn getSortColumn() {
		return viewer.getTable().getSortColumn();
	}

	@Override
	protected void setSortColumn(TableColumn column) {
		viewer.getTable().setSortColumn(column);
	}

	@Override
	protected void setSortDirection(int direction) {
		viewer.getTable().setSortDirection(direction);
	}

}

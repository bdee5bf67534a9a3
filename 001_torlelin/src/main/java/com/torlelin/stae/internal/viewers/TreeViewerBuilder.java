/*
 * Adapts the sorting builder to a TreeViewer: the sort column and direction are read and written
 * on its underlying Tree widget, which draws the header indicator.
 */
package com.torlelin.stae.internal.viewers;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeColumn;

class TreeViewerBuilder extends AbstractViewerBuilder<TreeColumn, TreeViewer> {

	public TreeViewerBuilder(TreeViewer viewer) {
		super(viewer);
	}

	@Override
	protected TreeColumn getSortColumn() {
		return viewer.getTree().getSortColumn();
	}

	@Override
	protected void setSortColumn(TreeColumn column) {
		viewer.getTree().setSortColumn(column);
	}

	@Override
	protected void setSortDirection(int direction) {
		viewer.getTree().setSortDirection(direction);
	}
}

/*
 * Entry point for column sorting on device viewers: the create overloads pick the table or tree
 * implementation, and callers then attach a key function to each column with setSortFunction.
 */
package com.torlelin.stae.internal.viewers;

import com.torlelin.cloud.v2.pojo.Device;

import java.util.function.Function;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeColumn;

public interface ViewerBuilder<TC extends Item> {

	void setSortFunction(TC column, Function<Device, Comparable<?>> function);

	static ViewerBuilder<TreeColumn> create(TreeViewer viewer) {
		return new TreeViewerBuilder(viewer);
	}

	static ViewerBuilder<TableColumn> create(TableViewer viewer) {
		return new TableViewerBuilder(viewer);
	}

}

/*
 * Tests the Cloud Devices view's list of five devices: text and query filters, column sorting,
 * reserving and releasing a device, and copying its query and drag text. Each test starts
 * connected with the view shown, the filter emptied, and the table refreshed until all five
 * devices are listed. Private fields, actions and one private method are reached by reflection.
 */
package com.torlelin.stae.cloud.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.stae.WB;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.FilteredTree;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class CloudDevicesViewTest {
	private CloudDevicesView view;
	private TreeViewer viewer;

	@BeforeEach
	void openView() throws Exception {
		WB.connect();
		view = (CloudDevicesView) WB.sync(() -> WB.page().showView(CloudDevicesView.ID));
		viewer = WB.field(view, "viewer");
		// The filter is emptied before the refresh, so text left by an earlier test cannot hide
		// devices and stall the wait for five.
		filter("");
		action("refreshTableAction");
		WB.waitUntil("the devices", () -> viewer.getTree().getItemCount() == 5);
	}

	private void action(String name) {
		WB.run(() -> ((Action) WB.field(view, name)).run());
	}

	/**
	 * Picks the FilteredTree that wraps this view's viewer, since the shell may hold other
	 * filtered trees, and sets its text.
	 */
	private void filter(String text) {
		WB.run(() -> WB.find(viewer.getTree().getShell(), FilteredTree.class, f -> f.getViewer() == viewer).get(0)
				.getFilterControl().setText(text));
	}

	private List<String> names() {
		return WB.sync(() -> Stream.of(viewer.getTree().getItems()).map(i -> ((Device) i.getData()).getName())
				.collect(Collectors.toList()));
	}

	/**
	 * Selects the first listed device with exactly this name and returns it; if none is listed,
	 * get() throws NoSuchElementException.
	 */
	private Device select(String name) {
		return WB.sync(() -> {
			Device device = Stream.of(viewer.getTree().getItems()).map(i -> (Device) i.getData())
					.filter(d -> d.getName().equals(name)).findFirst().get();
			viewer.setSelection(new StructuredSelection(device));
			return device;
		});
	}

	@Test
	void listsFiltersAndSortsTheDevices() {
		filter("Pixel");
		WB.waitUntil("the text filter", () -> names().equals(List.of("Pixel 6")));
		// A query in @serialnumber='…' form leaves only the device with that serial number.
		filter("@serialnumber='00008101-0009ABCDEF123456'");
		WB.waitUntil("the query filter", () -> names().equals(List.of("iPad Air")));
		filter("");
		WB.waitUntil("all devices", () -> names().size() == 5);
		WB.run(() -> {
			Tree tree = viewer.getTree();
			// Every column header is clicked, from last to first, and then the name column once
			// more. The list must end up in case-insensitive name order.
			for (int i = tree.getColumnCount() - 1; i >= 0; i--) {
				tree.getColumn(i).notifyListeners(SWT.Selection, new Event());
			}
			tree.getColumn(CloudDevicesView.COL_NAME).notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(names().stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList()), names());
	}

	@Test
	void opensSortsByUserAndReleasesADevice() throws Exception {
		Device device = select("Pixel 6");
		action("openReflectionAction");
		WB.waitUntil("the device tab", () -> {
			DevicesView devices = (DevicesView) WB.page().findView(DevicesView.ID);
			return devices != null && devices.getActiveDeviceTab(device) != null;
		});
		action("refreshTableAction");
		// After the refresh, at least one row shows a user, meaning the device opened above is
		// reserved.
		WB.waitUntil("the reservation", () -> Stream.of(viewer.getTree().getItems())
				.anyMatch(i -> !i.getText(CloudDevicesView.COL_USER).isEmpty()));
		WB.run(() -> viewer.getTree().getColumn(CloudDevicesView.COL_USER).notifyListeners(SWT.Selection, new Event()));
		// Sorting by user may move rows, so the device is selected again by name before the
		// release.
		select("Pixel 6");
		action("releaseDeviceAction");
		// Released once the user column is empty in every row.
		WB.waitUntil("the release", () -> Stream.of(viewer.getTree().getItems())
				.allMatch(i -> i.getText(CloudDevicesView.COL_USER).isEmpty()));
	}

	@Test
	void copiesTheDeviceQueryAndDragsTheCapability() throws Exception {
		WB.select(WB.javaProject("appium").getProject());
		Device device = select("Galaxy S10");
		action("copySerialAction");
		String query = WB.sync(() -> {
			Clipboard clipboard = new Clipboard(viewer.getTree().getDisplay());
			try {
				return (String) clipboard.getContents(TextTransfer.getInstance());
			} finally {
				clipboard.dispose();
			}
		});
		// The copied text is a device query on the device's uid.
		assertEquals("@serialnumber='" + device.getUid() + "'", query);
		String dragged = WB.sync(() -> {
			// getDeviceDragData is private, so it is invoked by reflection on the UI thread.
			Method drag = CloudDevicesView.class.getDeclaredMethod("getDeviceDragData", Device.class);
			drag.setAccessible(true);
			return (String) drag.invoke(view, device);
		});
		// Dragging the device yields a Java statement that sets the deviceQuery capability to the
		// same query that was copied.
		assertEquals("dc.setCapability(\"deviceQuery\", \"" + query + "\");", dragged);
	}
}

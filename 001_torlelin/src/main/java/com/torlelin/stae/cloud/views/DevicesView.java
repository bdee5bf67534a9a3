/*
 * Eclipse view that shows one closable tab for each open device in a bottom-aligned CTabFolder. It
 * keeps a uid-keyed map to the tab objects. Closing a tab, disposing the view or losing the cloud
 * connection all lead to removeDevice. That drops the tab, clears the ad-hoc device if it matches,
 * stops the connection, and releases the device in the cloud without waiting. Selecting a tab
 * reports its device to CurrentDeviceProvider. The ad-hoc checkboxes across tabs allow at most one
 * to be checked.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceConnectionManager;
import com.torlelin.ide.cloud.CloudConnectionListener;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.model.CurrentDeviceProvider;
import com.torlelin.stae.ui.ViewId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

@ViewId("com.torlelin.stae.cloud.views.DevicesView")
public class DevicesView extends ViewPart implements CloudConnectionListener {

	public static final String ID = "com.torlelin.stae.cloud.views.DevicesView";

	private CTabFolder tabFolder;

	/**
	 * Entries are added in startNewDevice and removed in removeTabIfOpen, keyed by device uid.
	 */
	private final Map<String, DeviceTab> tabs = new HashMap<>();

	@Override
	public void dispose() {
		CloudProvider.getInstance().removeCloudConnectionListener(this);
		// The map is copied first because removeDevice removes entries from it, which would break
		// iteration over the live map.
		for (DeviceTab dt : tabs.values().toArray(new DeviceTab[0])) {
			removeDevice(dt.getDevice());
		}
		// All connections are closed only after each tab has stopped its own connection and
		// released its device.
		DeviceConnectionManager.getInstance().closeAll();
		super.dispose();
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		tabFolder = new CTabFolder(parent, SWT.BOTTOM);
		tabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {
			public void close(CTabFolderEvent e) {
				try {
					// Any failure while reading or removing the tab's device is logged, so it does
					// not escape the SWT listener.
					Device d = (Device) e.item.getData();
					removeDevice(d);
				} catch (Exception ex) {
					STPlugin.log("Unable to close tab", ex);
				}
			}
		});
		
		tabFolder.addListener(SWT.Selection, e -> {
			Object o = tabFolder.getSelection().getData();
			// The instanceof check skips items whose data is not a Device.
			if (o instanceof Device) {
				Device d = (Device) o;
				CurrentDeviceProvider.getInstance().deviceChanged(d);
			}
		});
		CloudProvider.getInstance().addCloudConnectionListener(this);
	}

	public boolean removeTabIfOpen(Device d) {
		// The map entry is removed first. An unknown uid returns false and changes nothing else.
		DeviceTab tab = tabs.remove(d.getUid());
		if (tab == null) {
			return false;
		}
		
		AdHocDevice.MANAGER.remove(d);
		tab.stopDeviceConnection();
		if (tabFolder != null) {
			for (int i = 0; i < tabFolder.getItemCount(); i++) {
				CTabItem item = tabFolder.getItem(i);
				// Items are matched with Device.equals, not by uid. The method still returns true
				// when the map had the tab but no folder item matched.
				if (!item.isDisposed() && d.equals(item.getData())) {
					item.dispose();
					return true;
				}
			}
		}
		return true;
	}

	private void removeDevice(Device d) {
		removeTabIfOpen(d);
		// The release runs asynchronously after the cloud connection completes. A failure is only
		// logged, and this method never waits for it.
		CloudProvider.getInstance().connect().thenAccept(cloud -> {
			cloud.devices().releaseDevice(d.getId());
		}).exceptionally((e) -> {
			STPlugin.log("Unable to release device", e);
			return null;
		});
		// Once the last tab is gone, the current device is reset to null so nothing stays
		// selected.
		if (tabFolder.getItemCount() == 0) {
			CurrentDeviceProvider.getInstance().deviceChanged(null);
		}
	}

        /**
         * Applies a list of {@link Obj} XPath selector data to the
         * tab of the given device.
         * 
         * @param device
         *            The device whose tab processes this data.
         * @param objs
         *            The list of Element XPath selector data to apply.
         * @return A {@link CompletableFuture} to indicate when the
         *         operation is completed.
         */
        public CompletableFuture<List<Obj>> processXpaths(Device device, List<Obj> objs) {
            DeviceTab tab = tabs.get(device.getUid());
            if (tab == null) {
                // With no open tab for the device, the list is returned unchanged in a future that
                // has already completed.
                return CompletableFuture.completedFuture(objs);
            }
            return tab.processXpaths(objs);
        }

	
	public boolean activateTabIfOpen(Device device) {
		for (int i = 0; i < tabFolder.getItemCount(); i++) {
			CTabItem item = tabFolder.getItem(i);
			// skip items that were already disposed
			if (!item.isDisposed()) {
				// A matching tab that shows its close button returns false, so startNewDevice
				// builds a new tab. Only a matching tab without a close button is selected and
				// returns true. Disposed items are skipped.
				if (item.getShowClose() && device.equals(item.getData())) {
					// we're now reopening the same device
					return false;
				}
				if (device.equals(item.getData())) {
					tabFolder.setSelection(i);
					return true;
				}
			}
		}
		return false;
	}

	public void startNewDevice(Device device, DeviceConnection deviceConnection) {
		if (activateTabIfOpen(device)) {
			return;
		}
		DeviceTab deviceTab = new DeviceTab(device, tabFolder, getSite());
		tabs.put(device.getUid(), deviceTab);
		// Checking one tab makes its device the ad-hoc device and unchecks every other tab.
		// Example: with A checked, checking B sets B and unchecks A. SWT does not fire Selection
		// for setSelection, so A's listener never calls clear. Unchecking a tab clears the ad-hoc
		// device.
		deviceTab.getAdHoc().addListener(SWT.Selection, e -> {
			if (deviceTab.getAdHoc().getSelection()) {
				AdHocDevice.MANAGER.set(device);
				for (DeviceTab tab : tabs.values()) {
					if (tab != deviceTab) {
						tab.getAdHoc().setSelection(false);
					}
				}
			} else {
				AdHocDevice.MANAGER.clear();
			}
		});
		// The device connection is started only after the tab is registered and its listener
		// attached.
		deviceTab.startOpenDeviceJob(deviceConnection);
	}

	public Device getActiveDevice() {
		CTabItem item = tabFolder.getSelection();
		// This returns null when no tab is selected, which includes an empty folder.
		if (item == null) {
			return null;
		}
		return (Device) item.getData();
	}

	public DeviceConnection getActiveDeviceHelper() {
		return DeviceConnectionManager.getInstance().getConnection(getActiveDevice());
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void cloudConnected() {
	}

	@Override
	public void cloudDisconnected() {
		for (CTabItem ti : tabFolder.getItems()) {
			// Each item's device is released and its tab removed. The map is then emptied in case
			// any entry was left behind.
			removeDevice((Device) ti.getData());
			ti.dispose();
		}
		tabs.clear();
	}

	public DeviceTab getActiveDeviceTab(Device device) {
		DeviceTab activeDeviceTab = null;
		// A null device returns null, and so does a device with no open tab.
		if (device != null && tabs != null) {
			activeDeviceTab = tabs.get(device.getUid());
		}
		return activeDeviceTab;
	}
}

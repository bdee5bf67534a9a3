/*
 * Holds the one process-wide selected Device and tells registered listeners when it changes. A
 * change is recorded at once, but listeners are called later on the workbench display thread, and
 * each receives the device passed to that change.
 */
package com.torlelin.stae.model;

import com.torlelin.cloud.v2.pojo.Device;
import org.eclipse.core.runtime.ListenerList;

import java.util.Objects;

import org.eclipse.ui.PlatformUI;

public class CurrentDeviceProvider  {

	private static CurrentDeviceProvider instance;

	public static synchronized CurrentDeviceProvider getInstance() {
		if (instance == null) {
			instance = new CurrentDeviceProvider();
		}
		return instance;
	}

	private Device currentDevice = null;

	public Device currentDevice() {
		return currentDevice;
	}

	private final ListenerList<DeviceSelectionListener> deviceChangeListeners = new ListenerList<>();

	/**
	 * Returns the current device so a new listener can start from it without waiting for a change.
	 */
	public Device addDeviceSelectionListener(DeviceSelectionListener listener) {
		deviceChangeListeners.add(listener);
		return currentDevice;
	}

	public void removeDeviceSelectionListener(DeviceSelectionListener listener) {
		deviceChangeListeners.remove(listener);
	}

	public synchronized void deviceChanged(Device device) {
		// A repeat of the same device by equals is ignored, so listeners are not notified twice.
		if (Objects.equals(device, currentDevice)) {
			return;
		}
		currentDevice = device;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (DeviceSelectionListener listener : deviceChangeListeners) {
					listener.deviceIsActive(device);
				}
			}
		});
	}

}

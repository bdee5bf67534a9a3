/*
 * Callback that receives the device which became active after a selection change.
 */
package com.torlelin.stae.model;

import com.torlelin.cloud.v2.pojo.Device;

public interface DeviceSelectionListener {

	void deviceIsActive(Device device);

}

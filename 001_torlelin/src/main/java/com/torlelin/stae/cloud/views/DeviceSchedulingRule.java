/*
 * Jobs holding rules for the same device are serialized by the Jobs framework.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.pojo.Device;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Runs the jobs on one device one at a time.
 */
public class DeviceSchedulingRule implements ISchedulingRule {

	private final Device device;

	public DeviceSchedulingRule(Device device) {
		this.device = device;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		// A rule contains only itself, so a job under it cannot begin a nested rule for another
		// device.
		return rule == this;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		// Conflict is decided by device uid, so separate rule instances for one device still
		// exclude each other.
		return rule instanceof DeviceSchedulingRule
				&& device.getUid().equals(((DeviceSchedulingRule) rule).device.getUid());
	}
}

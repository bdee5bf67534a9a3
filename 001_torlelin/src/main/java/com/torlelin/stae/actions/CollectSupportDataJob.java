package com.torlelin.stae.actions;

import com.torlelin.cloud.v2.SupportData;
import com.torlelin.cloud.v2.pojo.Device;

import java.io.File;

import org.eclipse.core.resources.IProject;

/**
 * The options of one support data collection.
 */
class CollectSupportDataJob {
	final File destination;
	final Device device;
	final SupportData.LogsMode logsMode;
	final IProject attachProject;
	final File attachApplication;

	CollectSupportDataJob(File destination, Device device, SupportData.LogsMode logsMode, IProject attachProject,
			File attachApplication) {
		this.destination = destination;
		this.device = device;
		this.logsMode = logsMode;
		this.attachProject = attachProject;
		this.attachApplication = attachApplication;
	}

	/** Deletes the destination file, which an error or a cancel left incomplete. */
	void deleteIncomplete() {
		destination.delete();
	}
}

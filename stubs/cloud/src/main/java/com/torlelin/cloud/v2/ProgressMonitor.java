// Stand-in for the cloud client's progress callback.
package com.torlelin.cloud.v2;

public interface ProgressMonitor {

	/** A step of a long cloud operation. */
	interface Task {
	}

	boolean isCanceled();

	void beginTask(int totalWork);

	void worked(int work);

	/** The monitor for a step; by default the step reports to this monitor. */
	default ProgressMonitor subTask(Task task) {
		return this;
	}
}

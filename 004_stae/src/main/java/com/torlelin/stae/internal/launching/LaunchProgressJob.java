/*
 * A background job that shows indeterminate progress while a launched process runs, polling every
 * 250 ms; cancelling the job terminates the process.
 */
package com.torlelin.stae.internal.launching;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IProcess;

class LaunchProgressJob extends Job {
	private final IProcess process;

	public LaunchProgressJob(String name,IProcess process) {
		super(name);
		this.process = process;
	}

	/**
	 * The job does not start if the process has already ended by the time it is due to run.
	 */
	public boolean shouldRun() {
		return !process.isTerminated();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
		while (!process.isTerminated()) {
			if (monitor.isCanceled()) {
				try {
					process.terminate();
				} catch (DebugException e) {
					// If termination fails, the debug exception's status is returned in place of
					// the cancel status.
					return e.getStatus();
				}
				return Status.CANCEL_STATUS;
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// An interrupt stops the polling loop and falls through to the OK status.
				break;
			}
		}
		return Status.OK_STATUS;
	}
}

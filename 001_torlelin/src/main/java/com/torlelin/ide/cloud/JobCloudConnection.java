/*
 * Forwards cloud calls to a CloudConnection and carries the progress monitor of the job it runs
 * in, so job code can poll for cancellation.
 */
package com.torlelin.ide.cloud;

import com.torlelin.cloud.v2.ForwardingCloudClient;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class JobCloudConnection extends ForwardingCloudClient<CloudConnection> {

	public final IProgressMonitor monitor;

	JobCloudConnection(CloudConnection cloud,
			IProgressMonitor monitor) {
		super(cloud);
		this.monitor = monitor;
	}

	/**
	 * The OperationCanceledException thrown here is not a CloudException, so startJob's job body
	 * does not catch it.
	 */
	public void checkCanceled() {
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}
}

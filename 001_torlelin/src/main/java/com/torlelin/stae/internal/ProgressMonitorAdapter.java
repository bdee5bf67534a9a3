/*
 * Forwards the cancel check, task start and work reports of the library's ProgressMonitor to an
 * Eclipse SubMonitor.
 */
package com.torlelin.stae.internal;

import com.torlelin.cloud.v2.ProgressMonitor;

import org.eclipse.core.runtime.SubMonitor;

public class ProgressMonitorAdapter implements ProgressMonitor {
    private final SubMonitor monitor;

    public ProgressMonitorAdapter(SubMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public boolean isCanceled() {
        return monitor.isCanceled();
    }

    @Override
    public void beginTask(int totalWork) {
        // The task name is left empty; only the total amount of work is passed on.
        monitor.beginTask("", totalWork);
    }

    @Override
    public void worked(int work) {
        monitor.worked(work);
    }
}

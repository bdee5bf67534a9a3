/*
 * Runs as a background Job that makes this plug-in's launch delegates the preferred ones. It
 * covers JUnit and TestNG launch configuration types, in both run and debug modes. A type is only
 * changed when it is installed, offers more than one delegate for the mode, and does not already
 * prefer a delegate whose contributor name starts with com.torlelin.stae. If no such delegate
 * exists, a warning is logged.
 */
package com.torlelin.stae;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;

public class STLaunchConfigurationSetup extends Job {
	/**
	 * These identify the standard JDT JUnit and TestNG launch configuration types; an ID that is
	 * not registered is skipped quietly.
	 */
	private static final String JUNIT_LAUNCH_CONFIGURATION_TYPE = "org.eclipse.jdt.junit.launchconfig";
	private static final String TESTNG_LAUNCH_CONFIGURATION_TYPE = "org.testng.eclipse.launchconfig";

	public STLaunchConfigurationSetup() {
		super("Setup launch configurations");
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		// The four calls share one try block, so a CoreException in one skips the remaining pairs;
		// the error is logged and the job still reports OK.
		try {
			configure(launchManager, JUNIT_LAUNCH_CONFIGURATION_TYPE, "run");
			configure(launchManager, JUNIT_LAUNCH_CONFIGURATION_TYPE, "debug");
			configure(launchManager, TESTNG_LAUNCH_CONFIGURATION_TYPE, "run");
			configure(launchManager, TESTNG_LAUNCH_CONFIGURATION_TYPE, "debug");
		} catch (CoreException e) {
			STPlugin.log(e);
		}
		return Status.OK_STATUS;
	}

	private void configure(ILaunchManager launchManager, String typeId,
			String mode) throws CoreException {
		ILaunchConfigurationType type = launchManager.getLaunchConfigurationType(typeId);
		if (type == null) {
			return;
		}
		
		Set<String> modes = Collections.singleton(mode);
		ILaunchDelegate[] delegates = type.getDelegates(modes);
		// With zero or one delegate there is nothing to choose between, so the preference is left
		// unset.
		if (delegates.length <= 1) {
			return;
		}
		
		ILaunchDelegate preferredDelegate = type.getPreferredDelegate(modes);
		// Returning here keeps an existing preference for this plug-in unchanged.
		if (preferredDelegate != null
				&& preferredDelegate.getContributorName().startsWith("com.torlelin.stae")) {
			return;
		}
		
		// The first delegate whose contributor name matches becomes preferred for this single mode
		// only.
		for (ILaunchDelegate delegate : delegates) {
			if (delegate.getContributorName().startsWith("com.torlelin.stae")) {
				type.setPreferredDelegate(modes, delegate);
				return;
			}
		}
		STPlugin.log(new Status(IStatus.WARNING, "com.torlelin.stae.ui",
				typeId + "/" + mode + " preferred launch delegate not found"));
	}
}

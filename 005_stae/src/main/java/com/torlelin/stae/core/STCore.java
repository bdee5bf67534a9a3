/*
 * Acts as the bundle activator for the core plug-in and keeps the bundle context in a static field
 * from start until stop. Static helpers build on that context: error logging to the bundle's log,
 * a per-OS data folder location, and a check for the SeeTest project nature. Because the context
 * is null before start and after stop, getBundle and both log methods need the bundle to be
 * active.
 */
package com.torlelin.stae.core;

import java.io.File;
import java.nio.file.Paths;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class STCore implements BundleActivator {

	public static final String PLUGIN_ID = "com.torlelin.stae.core"; //$NON-NLS-1$

	private static BundleContext context;

	public static final String NATURE_ID = "com.torlelin.stae.stnature"; //$NON-NLS-1$
	
	public static final String CONTAINER_ID = "com.torlelin.SEETEST_CONTAINER"; //$NON-NLS-1$
	
	static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		STCore.context = bundleContext;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		STCore.context = null;
	}
	
	public static Bundle getBundle() {
		return context.getBundle();
	}
	
	/**
	 * Only computes the path and creates nothing. Windows resolves under the APPDATA environment
	 * variable, macOS under Library/Application Support in the home folder, and every other OS
	 * under .cache/SeeTest in the home folder.
	 */
	public static File getMobileDataFolder() {
		String os = Platform.getOS();
		if (Platform.OS_WIN32.equals(os)) {
			return Paths.get(System.getenv("APPDATA"), ".mobiledata").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (Platform.OS_MACOSX.equals(os)) {
			return Paths.get(System.getProperty("user.home"), "Library", "Application Support", ".mobiledata").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return Paths.get(System.getProperty("user.home"), ".cache", "SeeTest").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private static ILog getLog () {
		return InternalPlatform.getDefault().getLog(getBundle());
	}

	/**
	 * Both log helpers record ERROR severity with the INTERNAL_ERROR code; this one carries no
	 * exception.
	 */
	public static void logErrorMessage(String message) {
		getLog().log(
				new Status(IStatus.ERROR, PLUGIN_ID, StatusConstants.INTERNAL_ERROR,
						message, null));
	}

	public static void log(String message, Throwable e) {
		getLog().log(
				new Status(IStatus.ERROR, PLUGIN_ID, StatusConstants.INTERNAL_ERROR,
						message, e));
	}
	
	/**
	 * Any CoreException thrown by hasNature is reported as false, so callers cannot tell a failed
	 * check from a project without the nature.
	 */
	public static boolean hasSeeTestNature(IProject project) {
		try {
			return project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}
}

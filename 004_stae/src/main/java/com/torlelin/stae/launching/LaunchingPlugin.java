/*
 * Activator of the launching bundle: start and stop set and clear the shared instance that the
 * static log helpers go through. Because of that, the log helpers may be called only between start
 * and stop, since getDefault returns null otherwise. Stop disposes all snippet generators before
 * the instance is cleared and the bundle stops.
 */
package com.torlelin.stae.launching;

import com.torlelin.stae.internal.launching.SnippetGenerator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the launching plug-in.
 */
public class LaunchingPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.torlelin.stae.launching"; //$NON-NLS-1$

	private static LaunchingPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		SnippetGenerator.disposeAll();
		plugin = null;
		super.stop(context);
	}

	public static LaunchingPlugin getDefault() {
		return plugin;
	}

	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, ILaunchingConstants.INTERNAL_ERROR, "Internal error", e)); //$NON-NLS-1$
	}

	/** Shows the status in an error dialog over the active window. */
	public static void statusDialog(String title, IStatus status) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec runs the dialog on the UI thread and blocks the caller until the dialog closes,
		// so this can be called from any thread.
		display.syncExec(() -> ErrorDialog.openError(display.getActiveShell(), title, null, status));
	}
}

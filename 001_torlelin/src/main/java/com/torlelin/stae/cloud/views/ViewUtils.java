/*
 * Opens a file-open dialog that starts in the user's home directory and filters by the plugin's
 * application extensions, returning the chosen path or null if cancelled.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.stae.STPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ViewUtils {
	public static String openFileSelectionDialog(Shell shell, String dialogText) {
		FileDialog fd = new FileDialog(shell, SWT.OPEN);
		fd.setText(dialogText);
		fd.setFilterPath(System.getProperty("user.home"));
		fd.setFilterExtensions(new String[] { STPlugin.getValidApplicationExtensions() });
		return fd.open();
	}
}

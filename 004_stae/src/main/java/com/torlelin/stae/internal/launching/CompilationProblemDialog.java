/*
 * Shows a modal error dialog that lists compilation problems, one bullet line per entry, under a
 * fixed message with a single OK button.
 */
package com.torlelin.stae.internal.launching;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class CompilationProblemDialog extends MessageDialog {

	public CompilationProblemDialog(Shell parentShell, List<String> problems) {
		// Each problem becomes a newline, a bullet and the text, so an empty list leaves only the
		// base message.
		super(parentShell, Messages.RunSelectedLine_errorTitle, null, Messages.CompilationProblemDialog_message
						+ problems.stream().map(s -> "\n\u2022 " + s).collect(Collectors.joining()), //$NON-NLS-1$
				MessageDialog.ERROR, new String[] { IDialogConstants.OK_LABEL }, 0);
		setShellStyle(getShellStyle() | SWT.SHEET);
	}
}

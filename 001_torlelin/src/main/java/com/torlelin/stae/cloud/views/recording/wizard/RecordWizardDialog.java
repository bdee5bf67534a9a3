/*
 * Wizard dialog for CapabilitiesWizard that relabels its Finish button as Record.
 */
package com.torlelin.stae.cloud.views.recording.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Hosts the capabilities wizard; its finish button starts the recording.
 */
public class RecordWizardDialog extends WizardDialog {

	public RecordWizardDialog(Shell parentShell, CapabilitiesWizard wizard) {
		super(parentShell, wizard);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The Finish button exists only after the superclass has created the button bar, so
		// relabeling must follow that call.
		getButton(IDialogConstants.FINISH_ID).setText("Record");
	}
}

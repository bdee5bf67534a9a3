/*
 * Wizard with a single test-name page that passes the chosen file to a caller-supplied function
 * when Finish is pressed. Finish is enabled only while that page is shown. Errors from the
 * function are shown in a dialog, and the wizard stays open.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.stae.wizard.SelectProjectPage;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class SaveTestWizard extends Wizard {

	/**
	 * Callback that creates the test in the given file; the CoreException or IOException it may
	 * throw is reported by showError.
	 */
	public interface NewTestFunction {
		public void newTest(IFile file) throws CoreException, IOException;
	}

	private final NewTestFunction newTestFunction;
	private SelectProjectPage projectPage;
	private TestNamePage testNamePage;

	public SaveTestWizard(NewTestFunction newTestFunction) {
		this.newTestFunction = newTestFunction;
		setWindowTitle("Save Recording");
	}

	@Override
	public void addPages() {
		testNamePage = new TestNamePage();
		addPage(testNamePage);
	}

	@Override
	public IWizardPage getStartingPage() {
		IWizardPage startingPage = super.getStartingPage();
		if (startingPage == projectPage && projectPage.getAvailableProjects().size() == 1) {
			projectPage.setPageComplete(true);
			return getNextPage(startingPage);
		}
		return startingPage;
	}

	@Override
	public boolean canFinish() {
		// Finish is allowed only while the name page is shown and every page is complete.
		if (getContainer().getCurrentPage() == testNamePage && super.canFinish()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean performFinish() {
		try {
			newTestFunction.newTest(testNamePage.getFile());
			return true;
		} catch (Exception e) {
			showError(e);
			// Returning false after a failed save keeps the wizard open.
			return false;
		}
	}

	private void showError(Exception e) {
		// A CoreException with a non-null status is shown with its details in an ErrorDialog;
		// anything else gets a generic error message.
		if (e instanceof CoreException) {
			IStatus status = ((CoreException) e).getStatus();
			if (status != null) {
				ErrorDialog.openError(getShell(), getWindowTitle(), "Error saving recording", status);
				return;
			}
		}
		MessageDialog.openError(getShell(), getWindowTitle(), "Error saving recording");
	}
}

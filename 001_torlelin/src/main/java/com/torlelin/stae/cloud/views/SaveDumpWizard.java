/*
 * Two-page wizard that picks a project, then a dump name, and passes the resulting file to a
 * caller-supplied save function when Finish is pressed. The name page reads the project page's
 * current selection through a supplier lambda. That lambda reads the projectPage field only when
 * it runs, which is after addPages has set it. Failures during saving are reported in a dialog and
 * keep the wizard open.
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

public class SaveDumpWizard extends Wizard {

	/**
	 * Callback that writes the dump into the given workspace file; any exception it throws is
	 * shown to the user by showError.
	 */
	public interface SaveFunction {
		public void save(IFile file) throws CoreException, IOException;
	}

	private final SaveFunction saveFunction;
	private SelectProjectPage projectPage;
	private DumpNamePage dumpNamePage;

	public SaveDumpWizard(SaveFunction saveFunction) {
		this.saveFunction = saveFunction;
		setWindowTitle("Save device dump");
	}

	@Override
	public void addPages() {
		// The filter accepts every project.
		projectPage = new SelectProjectPage(project -> true);
		addPage(projectPage);

		dumpNamePage = new DumpNamePage(() -> projectPage.getProject());
		addPage(dumpNamePage);
	}

	@Override
	public IWizardPage getStartingPage() {
		IWizardPage startingPage = super.getStartingPage();
		// With a single available project there is nothing to choose, so that page is marked
		// complete and the wizard opens on the name page instead.
		if (startingPage == projectPage && projectPage.getAvailableProjects().size() == 1) {
			projectPage.setPageComplete(true);
			return getNextPage(startingPage);
		}
		return startingPage;
	}

	@Override
	public boolean canFinish() {
		// Finish is offered only on the name page, even when every page already reports complete.
		if (getContainer().getCurrentPage() == dumpNamePage && super.canFinish()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean performFinish() {
		try {
			saveFunction.save(dumpNamePage.getFile());
			return true;
		} catch (Exception e) {
			showError(e);
			// Returning false keeps the wizard open so the user can retry or change the name.
			return false;
		}
	}

	private void showError(Exception e) {
		// A CoreException carrying a status gets an ErrorDialog with its details; any other
		// exception, or a null status, falls back to a plain message.
		if (e instanceof CoreException) {
			IStatus status = ((CoreException) e).getStatus();
			if (status != null) {
				ErrorDialog.openError(getShell(), getWindowTitle(), "Error saving dump", status);
				return;
			}
		}
		MessageDialog.openError(getShell(), getWindowTitle(), "Error saving dump");
	}
}

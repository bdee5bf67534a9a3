/*
 * Drives a one-page wizard that creates a test class. addPages builds the page and fills it from
 * the workbench selection. performFinish runs the page's creation runnable as a workspace
 * operation, then selects and opens the new file. Its dialog settings live in a section of the
 * plug-in's settings that is created on first use.
 */
package com.torlelin.stae.ui.test;

import com.torlelin.stae.STPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Wizard for creating a new test case.
 */
public class NewTestCaseCreationWizard extends BasicNewResourceWizard {

	public static final String WIZARD_ID = "com.torlelin.stae.ui.wizards.NewTestCaseCreationWizard";

	protected static final String DIALOG_SETTINGS_KEY = "JUnitWizards";

	private NewTestCaseWizardPageOne fPage1;

	public NewTestCaseCreationWizard() {
		setNeedsProgressMonitor(true);
		setWindowTitle("New Test");
		initDialogSettings();
	}

	/**
	 * Runs the runnable in the UI thread under the workspace root rule, so no other workspace
	 * change runs at the same time. It returns true only when the runnable completes. A failure
	 * shows an error dialog and a cancel returns false, and in both cases the wizard stays open.
	 */
	protected boolean finishPage(IRunnableWithProgress runnable) {
		IRunnableWithProgress op = new WorkspaceModifyDelegatingOperation(runnable);

		try {
			PlatformUI.getWorkbench().getProgressService().runInUI(getContainer(), op, ResourcesPlugin.getWorkspace().getRoot());
			return true;
		} catch (InvocationTargetException e) {
			showError(e);
		} catch (InterruptedException e) {
			return false;
		}
		return false;
	}

	private void showError(Exception e) {
		MessageDialog.openError(getShell(), getWindowTitle(), "Error creating test case");
	}

	protected void openResource(IResource resource) {
		// Only file resources are opened in an editor. A failure to open is logged and does not
		// change the wizard's result.
		if (resource.getType() == IResource.FILE) {
			IWorkbenchPage activePage = this.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				IDE.openEditor(activePage, (IFile) resource, true);
			} catch (PartInitException e) {
				STPlugin.log("Error opening editor for " + resource.getFullPath(), e);
			}
		}
	}

	protected void initDialogSettings() {
		IDialogSettings pluginSettings = STPlugin.getDefault().getDialogSettings();

		IDialogSettings wizardSettings = pluginSettings.getSection(DIALOG_SETTINGS_KEY);
		// The section is created and added only when it is not there yet, so later runs of the
		// wizard reuse the same section.
		if (wizardSettings == null) {
			wizardSettings = new DialogSettings(DIALOG_SETTINGS_KEY);
			pluginSettings.addSection(wizardSettings);
		}
		setDialogSettings(wizardSettings);
	}

	@Override
	public void addPages() {
		fPage1 = new NewTestCaseWizardPageOne();

		addPage(fPage1);
		// init needs the selection given to this wizard, which supplies the initial container,
		// package and project.
		fPage1.init(getSelection());
	}

	@Override
	public boolean performFinish() {
		IRunnableWithProgress runnable = fPage1.getRunnable();
		// The created type is read only after the runnable succeeds, because before that it does
		// not exist.
		if (finishPage(runnable)) {
			IType newClass = fPage1.getCreatedType();

			IResource resource = newClass.getCompilationUnit().getResource();
			// With no underlying resource, the new class is neither revealed nor opened, yet the
			// wizard still finishes.
			if (resource != null) {
				selectAndReveal(resource);
				openResource(resource);
			}

			return true;
		}
		return false;
	}
}

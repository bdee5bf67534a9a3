/*
 * Wizard that hosts the configuration page for one project. On finish it builds the operation from
 * the page and runs it in the wizard's container as a workspace modification with progress and no
 * cancel. Failures are shown in a dialog. Afterwards a UI job opens editors for the files the
 * operation collected.
 */
package com.torlelin.stae.ui.project;

import com.torlelin.stae.STPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.progress.UIJob;

public class ConfigureProjectWizard extends Wizard {

	private final IProject project;
	private ConfigureProjectPage page;

	public ConfigureProjectWizard(IProject project) {
		setNeedsProgressMonitor(true);
		this.project = project;
		setWindowTitle("Configure for Mobile Automation");
	}

	@Override
	public void addPages() {
		addPage(page = new ConfigureProjectPage(project));
	}

	@Override
	public boolean performFinish() {
		ConfigureProjectOperation operation = page.createOperation();
		if (operation == null) {
			return false;
		}
		try {
			// fork=true moves the work off the UI thread. The WorkspaceModifyOperation wrapper
			// groups the resource changes into one workspace operation.
			getContainer().run(true, false, new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException {
					operation.execute(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			STPlugin.log("Error converting projects", e);
			showError(e);
		} catch (InterruptedException e) {
			// ignore
		}
		// This is also reached after a failure, so files created before the error still open.
		if (!operation.filesToOpen.isEmpty()) {
			new UIJob("Opening editors") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					for (IFile file : operation.filesToOpen) {
						try {
							IDE.openEditor(page, file);
						} catch (PartInitException e) {
							STPlugin.log("Error opening editor for " + file.getFullPath(), e);
						}
					}
					return Status.OK_STATUS;
				}
			}.schedule(50);
		}
		return true;
	}

	private void showError(InvocationTargetException e) {
		// A CoreException with a status gets the detailed ErrorDialog. Any other cause gets a
		// plain message that points to the log.
		if (e.getCause() instanceof CoreException) {
			IStatus status = ((CoreException) e.getCause()).getStatus();
			if (status != null) {
				ErrorDialog.openError(getShell(), getWindowTitle(), "Error converting projects", status);
				return;
			}
		}
		MessageDialog.openError(getShell(), getWindowTitle(),
				"Error converting projects. See error log for details.");
	}
}

/*
 * Opens the project configuration wizard from a workbench selection. The workbench stores the
 * selection and the active part through callbacks. When run is called, each selected element is
 * adapted to a project, and projects that already have the SeeTest nature are dropped. The wizard
 * then opens in a dialog over the part's shell, using the first project that remains.
 */
package com.torlelin.stae.ui.project;

import com.torlelin.stae.core.STCore;
import org.eclipse.core.runtime.Adapters;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ConfigureProjectAction implements IObjectActionDelegate {

	private ISelection selection;
	private IWorkbenchPart workbenchPart;

	@Override
	public void run(IAction action) {
		if (selection instanceof IStructuredSelection) {
			// The LinkedHashSet merges elements that adapt to the same project and keeps selection
			// order, so the first eligible project selected is the one that gets configured.
			Set<IProject> projects = new LinkedHashSet<>();
			for (Object element : ((IStructuredSelection) selection).toArray()) {
				IProject project = Adapters.adapt(element, IProject.class, false);
				if ((project != null) && !STCore.hasSeeTestNature(project)) {
					projects.add(project);
				}
			}
			if (!projects.isEmpty()) {
				ConfigureProjectWizard wizard = new ConfigureProjectWizard(projects.iterator().next());
				WizardDialog dialog = new WizardDialog(workbenchPart.getSite().getShell(), wizard);
				dialog.open();
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.workbenchPart = targetPart;
	}

}

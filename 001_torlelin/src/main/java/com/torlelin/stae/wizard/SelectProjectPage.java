/*
 * Wizard page with a read-only combo of project names. The projects come from
 * STPlugin.findAllRelevantProjects, narrowed by the given filter. Combo item i maps to
 * projects.get(i). The page is complete whenever an item is selected.
 */
package com.torlelin.stae.wizard;

import com.torlelin.stae.STPlugin;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SelectProjectPage extends WizardPage {
	private final Predicate<IProject> filter;
	/**
	 * Computed once and then cached, which keeps combo indexes valid for getProject.
	 */
	private List<IProject> projects;
	private Combo projectList;

	public SelectProjectPage(Predicate<IProject> filter) {
		super("project");
		this.filter = filter;
		setTitle("Project");
		setDescription("Please select a project");
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		composite.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());

		new Label(composite, SWT.NONE).setText("Project: ");
		projectList = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		projectList.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		// Names are added in list order, which getProject relies on to map an index back to a
		// project.
		projectList.setItems(getAvailableProjects().stream().map(IProject::getName).toArray(String[]::new));
		if (projectList.getItemCount() > 0) {
			// The first project is preselected so the page can be complete at once.
			projectList.select(0);
		}
		projectList.addModifyListener(e -> setPageComplete(getProject() != null));
		// The modify listener fires only on changes, so the initial state is set here.
		setPageComplete(getProject() != null);
		if (projectList.getItemCount() == 0) {
			// Shown whenever the filter leaves no project, which also leaves the page incomplete.
			setErrorMessage("No Java project in the workspace");
		}
	}

	public List<IProject> getAvailableProjects() {
		if (projects == null) {
			projects = STPlugin.findAllRelevantProjects().stream().filter(filter).collect(Collectors.toList());
		}
		return projects;
	}

	public IProject getProject() {
		int index = projectList.getSelectionIndex();
		// An index of -1 means no selection and gives null.
		return index < 0 ? null : getAvailableProjects().get(index);
	}
}

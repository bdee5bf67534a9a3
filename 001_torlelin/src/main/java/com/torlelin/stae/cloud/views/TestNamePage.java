/*
 * Wizard page that asks for a project and a test name and yields the file tests/<name>.test in
 * that project. Edits to the combo or the text field rerun validateInput, which sets the error
 * message and the page-complete flag. The project list is loaded once and cached. Combo items are
 * that list's names in order, so a combo selection index is also a list index.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.stae.STPlugin;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TestNamePage extends WizardPage {
	private List<IProject> projects;
	private Text newTestName;
	private Combo projectList;
	private Button selectFile;

	public TestNamePage() {
		super("test");
		setTitle("Test Name");
		setDescription("Please select a file to record to");
	}
	
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		composite.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).create());
		int span = 3;
		Label headerLabel  = new Label(composite, SWT.NONE);
		headerLabel.setLayoutData(GridDataFactory.swtDefaults().span(span, 1).create());
		headerLabel.setText("Create new Test File:");
		new Label(composite, SWT.NONE);

		new Label(composite, SWT.NONE).setText("Project: ");
		projectList = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		projectList.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		projectList.setItems(getAvailableProjects().stream().map(p -> p.getName()).toArray(size -> new String[size]));
		// Preselecting the first project lets a valid name alone complete the page.
		if (projectList.getItemCount() > 0) {
			projectList.select(0);
		}
		projectList.addModifyListener(e -> validateInput());
		
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE).setText("Filename: ");
		newTestName = new Text(composite, SWT.BORDER);
		newTestName.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		newTestName.addModifyListener(e -> validateInput());
		
		// The page stays incomplete until validateInput accepts a name.
		setPageComplete(false);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Validation reruns whenever the page is shown, and the caret goes to the filename field.
		if (visible) {
			validateInput();
			newTestName.setFocus();
		}
	}

	public List<IProject> getAvailableProjects() {
		if (projects == null) {
			// Filled on the first call only; later calls return the same list even if the
			// workspace changes.
			projects = STPlugin.findAllRelevantProjects().stream().collect(Collectors.toList());
		}
		return projects;
	}
	
	/**
	 * Used with matches(), so the whole name must be ASCII letters, digits or underscores:
	 * "my_test1" passes, "my-test" fails.
	 */
	private final Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+");
	private void validateInput() {
		String value = newTestName.getText();
		// An empty name shows no error but keeps the page incomplete.
		if (value.isEmpty()) {
			setErrorMessage(null);
			setPageComplete(false);
			return;
		}

		if (!pattern.matcher(value).matches()) {
			setErrorMessage("Only alphanumeric and underscore characters are allowed");
			setPageComplete(false);
			return;
		}

		if (projectList.getSelectionIndex() < 0) {
			setErrorMessage("Must select a project");
			setPageComplete(false);
			return;
		}

		IFile file = getFile(value);
		// A name whose file already exists in the selected project is rejected.
		if (file.exists()) {
			setErrorMessage("You already have a page with the same name");
			setPageComplete(false);
			return;
		}

		setErrorMessage(null);
		setPageComplete(true);
	}

	public IFile getFile() {
		// Returns null when the selectFile button exists and is checked; otherwise it resolves the
		// typed name.
		if (selectFile != null && selectFile.getSelection()) {
			return null;
		}
		return getFile(newTestName.getText());
	}

	private IFile getFile(String name) {
		// For name "login" this resolves tests/login.test in the selected project. It reads the
		// cached list directly, so getAvailableProjects must already have run and a project must
		// be selected.
		return projects.get(projectList.getSelectionIndex()).getFolder("tests").getFile(name + ".test");
	}
}

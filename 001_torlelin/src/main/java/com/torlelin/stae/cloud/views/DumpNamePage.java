/*
 * Wizard page that asks for a dump name and checks it on every edit, accepting it only when it is
 * non-empty, uses only allowed characters and does not name an existing file. The project comes
 * from a supplier that is read each time a name is checked, so the target folder follows whatever
 * project is selected at that moment. getFile maps the typed name to pages/<name>.dump in that
 * project.
 */
package com.torlelin.stae.cloud.views;

import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DumpNamePage extends WizardPage {

	/**
	 * Queried on every validation and getFile call rather than once, so a changed project
	 * selection is picked up.
	 */
	private final Supplier<IProject> projectSupplier;
	private Text pageName;

	public DumpNamePage(Supplier<IProject> projectSupplier) {
		super("dump"); //$NON-NLS-1$
		this.projectSupplier = projectSupplier;
		setTitle("Dump Page Name");
		setDescription("Please set the name of this page");
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		composite.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());

		new Label(composite, SWT.NONE).setText("Dump name");
		pageName = new Text(composite, SWT.BORDER);
		pageName.setLayoutData(
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		pageName.addModifyListener(e -> validateInput());

		// Starts incomplete so Finish stays disabled until validateInput accepts a name.
		setPageComplete(false);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// Revalidates each time the page is shown, because the project may have changed since
			// the text was last edited and the existing-file check would otherwise be stale.
			validateInput();
			pageName.setFocus();
		}
	}

	/**
	 * Because matches() is used, the whole text must be ASCII letters, digits or underscores; for
	 * example "run_2" passes, while "run-2" and "run 2" fail.
	 */
	private final Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+"); //$NON-NLS-1$

	private void validateInput() {
		String value = pageName.getText();
		// Empty text clears any error but keeps the page incomplete, so a blank field shows no
		// message.
		if (value.isEmpty()) {
			setErrorMessage(null);
			setPageComplete(false);
		} else if (!pattern.matcher(value).matches()) {
			setErrorMessage("Only alphanumeric and underscore characters are allowed");
			setPageComplete(false);
		} else {
			// Only reached once the pattern passes, so the lookup always gets a name made of
			// allowed characters.
			IFile file = getFile(value);
			if (file.exists()) {
				setErrorMessage("You already have a page with the same name");
				setPageComplete(false);
			} else {
				setErrorMessage(null);
				setPageComplete(true);
			}
		}
	}

	public IFile getFile() {
		return getFile(pageName.getText());
	}

	private IFile getFile(String name) {
		// For "run_2" this yields pages/run_2.dump in the supplied project; the returned handle
		// may point to a file that does not exist yet.
		return projectSupplier.get().getFolder("pages").getFile(name + ".dump");
	}

}

/*
 * Project property page with read-only combos for test type and test framework. createContents
 * fills each combo with all enum constants, selects the configured default, and then calls
 * initialize to replace it with the value Configuration returns for this page's project. performOk
 * writes the names of the selected constants to the project's preference node and flushes the
 * node.
 */
package com.torlelin.stae.ui.project;

import com.torlelin.stae.compatibility.Viewers;
import com.torlelin.stae.core.Configuration;
import com.torlelin.stae.core.STCore;
import com.torlelin.stae.core.TestFramework;
import com.torlelin.stae.core.TestType;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class ProjectPropertyPage extends PropertyPage {

	private ComboViewer typeViewer;
	private ComboViewer frameworkViewer;

	public ProjectPropertyPage() {
		super();
		// With no Defaults or Apply buttons, changes are saved only through performOk.
		noDefaultAndApplyButton();
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label labelType = new Label(composite, SWT.NONE);
		labelType.setText("Test Type");
		Combo comboType = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		typeViewer = new ComboViewer(comboType);
		typeViewer.setContentProvider(ArrayContentProvider.getInstance());
		typeViewer.setLabelProvider(new EnumLabelProvider());
		typeViewer.setInput(TestType.values());
		// The default is selected first so the combo has a value before initialize applies the
		// project's own value.
		typeViewer.setSelection(new StructuredSelection(Configuration.TYPE.getDefault()));

		Label labelFramework = new Label(composite, SWT.NONE);
		labelFramework.setText("Test Framework");
		Combo comboFramework = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		frameworkViewer = new ComboViewer(comboFramework);
		frameworkViewer.setContentProvider(ArrayContentProvider.getInstance());
		frameworkViewer.setLabelProvider(new EnumLabelProvider());
		frameworkViewer.setInput(TestFramework.values());
		frameworkViewer.setSelection(new StructuredSelection(Configuration.FRAMEWORK.getDefault()));

		initialize();

		Dialog.applyDialogFont(composite);
		return composite;
	}


	private void initialize() {
		IProject project = getElement().getAdapter(IProject.class);
		// This selection overrides the default set in createContents, so it must run after both
		// viewers exist.
		typeViewer.setSelection(new StructuredSelection(Configuration.TYPE.get(project)));
		frameworkViewer.setSelection(new StructuredSelection(Configuration.FRAMEWORK.get(project)));
	}

	private Preferences getPreferences(IProject project) {
		return new ProjectScope(project).getNode("com.torlelin.stae.cloud.core");
	}

	@Override
	public boolean performOk() {
		IProject project = getElement().getAdapter(IProject.class);
		Preferences pref = getPreferences(project);
		if (pref != null) {
			// The enum name() strings are stored under "framework" and "type", the same form
			// ConfigureProjectOperation writes.
			pref.put("framework",
					((TestFramework) Viewers.getStructuredSelection(frameworkViewer).getFirstElement()).name());
			pref.put("type",
					((TestType) Viewers.getStructuredSelection(typeViewer).getFirstElement()).name());
			// A failed flush is only logged. super.performOk still runs, so the page closes
			// anyway.
			try {
				pref.flush();
			} catch (BackingStoreException e) {
				STCore.log("Error saving project properties", e);
			}
		}
		return super.performOk();
	}
}

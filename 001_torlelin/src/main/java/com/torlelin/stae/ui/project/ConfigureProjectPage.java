/*
 * Wizard page with two radio groups, one for test types and one for test frameworks, each
 * preselected with the configured default. After the user finishes, createOperation reads the
 * chosen pair, asks ProjectTemplates for the matching template, and returns an operation that
 * covers only the page's single project.
 */
package com.torlelin.stae.ui.project;

import com.torlelin.stae.core.Configuration;
import com.torlelin.stae.core.TestFramework;
import com.torlelin.stae.core.TestType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class ConfigureProjectPage extends WizardPage {

	private IProject project;
	/**
	 * Each button is keyed by its enum constant, so the choice is read back by finding the checked
	 * button.
	 */
	private final Map<TestType, Button> types = new HashMap<>();
	private final Map<TestFramework, Button> frameworks = new HashMap<>();

	protected ConfigureProjectPage(IProject project) {
		super("page", "Configure project", null);
		this.project = project;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		composite.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());

		Label label = new Label(composite, SWT.NONE);
		label.setText("Select your project nature:");
		label.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).create());
		// Both groups share this factory, which gives each one a vertical stack of radios with an
		// 8-pixel horizontal margin and no vertical margin.
		RowLayoutFactory groupLayoutFactory = RowLayoutFactory.swtDefaults().type(SWT.VERTICAL).margins(8, 0);
		Composite typeGroup = new Group(composite, SWT.NONE);
		typeGroup.setLayout(groupLayoutFactory.create());
		for (TestType type : TestType.values()) {
			Button button = new Button(typeGroup, SWT.RADIO);
			button.setText(type.getLocalizedName());
			types.put(type, button);
		}
		// The default constant always has a button here, because the loop above made one for every
		// TestType value.
		types.get(Configuration.TYPE.getDefault()).setSelection(true);
		Composite frameworkGroup = new Group(composite, SWT.NONE);
		frameworkGroup.setLayout(groupLayoutFactory.create());
		for (TestFramework framework : TestFramework.values()) {
			Button button = new Button(frameworkGroup, SWT.RADIO);
			button.setText(framework.getLocalizedName());
			frameworks.put(framework, button);
		}
		frameworks.get(Configuration.FRAMEWORK.getDefault()).setSelection(true);
	}

	ConfigureProjectOperation createOperation() {
		// Radios in one group exclude each other, so at most one entry per map passes the filter
		// and findAny returns its constant. The default is used when nothing is checked, for
		// example when the maps are still empty because createControl has not run.
		Predicate<Map.Entry<?, Button>> isSelectedOption = e -> e.getValue().getSelection();
		TestType type = types.entrySet().stream().filter(isSelectedOption).map(Map.Entry::getKey).findAny()
				.orElseGet(Configuration.TYPE::getDefault);
		TestFramework framework = frameworks.entrySet().stream().filter(isSelectedOption).map(Map.Entry::getKey)
				.findAny().orElseGet(Configuration.FRAMEWORK::getDefault);
		Template template = ProjectTemplates.select(type, framework);
		return new ConfigureProjectOperation(new IProject[] { project }, type, framework, template);
	}

}

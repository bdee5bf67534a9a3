/*
 * Wizard page that finds the compilation units in the provider's current project that reference
 * TestNG's Test annotation and lists them in a checkbox table. Each time the page is shown,
 * setVisible re-runs the search if the project differs from the one last scanned. createControl
 * must have built the viewer before setVisible or isPageComplete runs, since both use it. The page
 * counts as complete once at least one unit is checked, and getSelectedTests returns the checked
 * units.
 */
package com.torlelin.stae.wizard;

import com.torlelin.stae.STPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SelectTestsPage extends WizardPage {
	static final String TESTS_PAGE = "tests";
	private final ProjectProvider projectProvider;
	private List<ICompilationUnit> testUnits;
	/**
	 * Project the table was last filled for; null means no successful scan yet, so the next
	 * showing always scans.
	 */
	private IJavaProject lastProject;
	private CheckboxTableViewer checkboxTableViewer;
	/**
	 * Create the wizard page.
	 */
	public SelectTestsPage(ProjectProvider projectProvider) {
		super(TESTS_PAGE);
		setTitle("Tests selection");
		setDescription("Select the tests you would like to execute.");
		this.projectProvider = projectProvider;
	}

	@Override
	public void setVisible(boolean visible) {
		// Re-scan for tests only when the selected project has changed
		if (visible && !Objects.equals(lastProject, projectProvider.get())) {
			try {
				// The project is recorded before the search runs, so a failing search must undo it
				// below.
				testUnits = findTestNgTests(lastProject = projectProvider.get());
				checkboxTableViewer.setInput(testUnits);
			} catch (CoreException e) {
				// Resetting to null and clearing the table makes the next showing retry the scan
				// instead of keeping stale results.
				lastProject = null;
				checkboxTableViewer.setInput(null);
				STPlugin.log(e);
			}
		}
		
		super.setVisible(visible);
	}

	/**
	 * Create contents of the wizard page.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(GridLayoutFactory.fillDefaults().create());

		setControl(container);

		checkboxTableViewer = CheckboxTableViewer.newCheckList(container, SWT.BORDER | SWT.FULL_SELECTION);
		Table table = checkboxTableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		
		TableColumn tblclmnName = new TableColumn(table, SWT.NONE);
		tblclmnName.setWidth(161);
		tblclmnName.setText("Name");
		
		TableColumn tblclmnPackage = new TableColumn(table, SWT.NONE);
		tblclmnPackage.setWidth(347);
		tblclmnPackage.setText("Package");
		checkboxTableViewer.setContentProvider(ArrayContentProvider.getInstance());
		checkboxTableViewer.setLabelProvider(new TestLabelProvider());
		// testUnits is normally still null here, because the first scan happens later in
		// setVisible.
		checkboxTableViewer.setInput(testUnits);
		// Any check or uncheck makes the wizard ask isPageComplete again, so its buttons follow
		// the selection.
		checkboxTableViewer.addCheckStateListener(e -> getWizard().getContainer().updateButtons());
	}
	
	public Object[] getSelectedTests() {
		return checkboxTableViewer.getCheckedElements();
	}

	@Override
	public boolean isPageComplete() {
		if (getSelectedTests().length > 0) {
			return true;
		}
		return false;
	}

	private static List<ICompilationUnit> findTestNgTests(IJavaProject javaProject) throws CoreException {
		// A set, because a class with three annotated methods yields three matches but must appear
		// once.
		HashSet<ICompilationUnit> tests = new HashSet<>();
		
		// If the annotation type cannot be resolved from the project, no search is run and the
		// result is empty.
		IType type = javaProject.findType("org.testng.annotations.Test");
		if (type == null) {
			return Collections.emptyList();
		}
		
		IJavaSearchScope scope = SearchEngine.createJavaSearchScope(new IJavaElement[] {javaProject});
		// Matches include imports as well as annotation uses; only matches on members are kept
		// below.
		SearchPattern searchPattern = SearchPattern.createPattern(type, IJavaSearchConstants.REFERENCES);
		SearchRequestor requestor = new SearchRequestor() {
			public void acceptSearchMatch(SearchMatch match) {
				if (match.getElement() instanceof IMember) {
					IMember m = (IMember) match.getElement();
					// Members from binary class files have no compilation unit ancestor and are
					// skipped.
					ICompilationUnit cu = (ICompilationUnit) m.getAncestor(IJavaElement.COMPILATION_UNIT);
					if (cu != null) {
						tests.add(cu);
					}
				}
			}
		};
		SearchEngine searchEngine = new SearchEngine();
		searchEngine.search(searchPattern, new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() },
			scope, requestor, new NullProgressMonitor());
		// Order follows hash-set iteration, not source or name order.
		return new ArrayList<>(tests);
	}
}

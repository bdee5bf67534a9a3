/*
 * Provides the wizard page that creates a test class from a template picked by the project's test
 * type, test framework and the chosen OS. init reads the type and framework from the selected
 * project. The page then shows them next to the container, package, name and superclass fields.
 * When the type is created, createTypeMembers copies the template's imports, fields and methods
 * into it. createType then adds any template import that is still missing from the saved unit.
 * classTemplate carries the loaded template from the first step to the second.
 */
package com.torlelin.stae.ui.test;

import com.torlelin.stae.STPlugin;
import com.torlelin.stae.core.Configuration;
import com.torlelin.stae.core.TestFramework;
import com.torlelin.stae.core.TestType;
import com.torlelin.stae.ui.project.ProjectTemplates;
import com.torlelin.stae.ui.project.TemplateFile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.internal.core.manipulation.StubUtility;
import org.eclipse.jdt.internal.corext.util.Resources;
import org.eclipse.jdt.internal.ui.refactoring.contentassist.JavaTypeCompletionProcessor;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.text.edits.TextEdit;

public class NewTestCaseWizardPageOne extends NewTypeWizardPage {

	public static final String PAGE_NAME = "NewTestCaseCreationWizardPage"; //$NON-NLS-1$

	private JavaTypeCompletionProcessor fClassToTestCompletionProcessor;

	/**
	 * Starts at the configured default and is replaced by the project's own value in
	 * refreshProjectType.
	 */
	private TestType testType = Configuration.TYPE.getDefault();

	private TestFramework testFramework = Configuration.FRAMEWORK.getDefault();

	private Label fProjectTypeInfo;

	private Button fAndroid;

	private Button fIOS;

	/**
	 * Starts as ANDROID to match the Android radio button, which is selected when the controls are
	 * built.
	 */
	private OsTemplate osTemplate = OsTemplate.ANDROID;

	private ClassTemplate classTemplate;

	public enum OsTemplate implements Predicate<String> {
		ANDROID,
		IOS;

		@Override
		public boolean test(String destination) {
			// Case-insensitive prefix match under the root locale, so "iOS/Test.java" matches IOS
			// and "android/Test.java" matches ANDROID. It is used to pick the template's Java
			// file.
			return destination.toLowerCase(Locale.ROOT).startsWith(name().toLowerCase(Locale.ROOT));
		}
	}

	/**
	 * Creates the wizard page.
	 */
	public NewTestCaseWizardPageOne() {
		super(true, PAGE_NAME);

		setTitle(WizardMessages.NewTestCaseWizardPageOne_title);
		setDescription(WizardMessages.NewTestCaseWizardPageOne_description);

		// Turns off the control for generated comments.
		enableCommentControl(false);

		fClassToTestCompletionProcessor = new JavaTypeCompletionProcessor(false, false, true);
	}

	// -------- Initialization ---------

	/**
	 * The wizard owning this page is responsible for calling this method with the
	 * current selection. The selection is used to initialize the fields of the
	 * wizard page.
	 *
	 * @param selection used to initialize the fields
	 *
	 */
	public void init(IStructuredSelection selection) {
		IJavaElement element = getInitialJavaElement(selection);

		initContainerPage(element);
		initTypePage(element);
		restoreWidgetValues();
		// A null element or the whole Java model has no project, so the default type and framework
		// stay.
		if (element != null && element.getElementType() != IJavaElement.JAVA_MODEL) {
			refreshProjectType(element.getJavaProject());
		}
		// The second argument lets the user still edit the superclass field.
		setSuperClass(getDefaultSuperClassName(), true);

		updateStatus(getStatusList());
	}

	private boolean refreshProjectType(IJavaProject javaProject) {
		if (javaProject.exists()) {
			TestType savedType = testType;
			TestFramework savedFramework = testFramework;
			IProject project = javaProject.getProject();
			testType = Configuration.TYPE.get(project);
			testFramework = Configuration.FRAMEWORK.get(project);
			// Returns true only when the type or framework changed. For a project that does not
			// exist, both fields stay as they were and the result is false.
			return testType != savedType || testFramework != savedFramework;
		}
		return false;
	}

	private void updateProjectType() {
		fProjectTypeInfo.setText(testFramework.getLocalizedName() + " + " + testType.getLocalizedName());
	}

	// -------- UI Creation ---------

	/**
	 * Handles a field value change.
	 * <p>
	 * Will be called after the field's value has been changed.
	 * </p>
	 *
	 * @param fieldName the name of the field that has changed
	 *
	 */
	@Override
	protected void handleFieldChanged(String fieldName) {
		super.handleFieldChanged(fieldName);

		// A new container can belong to another project, so the project type is read again.
		if (fieldName.equals(CONTAINER)) {
			updateBuildPathMessage();
		}
		updateStatus(getStatusList());
	}

	protected IStatus[] getStatusList() {
		// updateStatus shows the most severe of these statuses, so this list decides which
		// problems block the page.
		return new IStatus[] { fContainerStatus, fPackageStatus, fTypeNameStatus, fModifierStatus, fSuperClassStatus };
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite composite = new Composite(parent, SWT.NONE);
		// Every row is a label in one column followed by a control that spans the other three.
		int nColumns = 4;

		GridLayout layout = new GridLayout();
		layout.numColumns = nColumns;
		composite.setLayout(layout);

		createProjectTypeControls(composite, nColumns);
		createOsControls(composite, nColumns);

		createContainerControls(composite, nColumns);
		createPackageControls(composite, nColumns);

		createSeparator(composite, nColumns);

		createTypeNameControls(composite, nColumns);
		createSuperClassControls(composite, nColumns);
		createSeparator(composite, nColumns);

		setControl(composite);
		Dialog.applyDialogFont(composite);
		setFocus();
	}

	private void createProjectTypeControls(Composite composite, int nColumns) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(WizardMessages.NewTestCaseWizardPageOne_ProjectType);
		fProjectTypeInfo = new Label(composite, SWT.NONE);
		fProjectTypeInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, nColumns - 1, 1));
		// Shows the values set by init, which the wizard calls before the page's controls are
		// built.
		updateProjectType();
	}

	private void createOsControls(Composite composite, int nColumns) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(WizardMessages.NewTestCaseWizardPageOne_os);

		Composite inner = new Composite(composite, SWT.NONE);
		inner.setLayout(new RowLayout());
		inner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, nColumns - 1, 1));

		fAndroid = new Button(inner, SWT.RADIO);
		fAndroid.setText(WizardMessages.NewTestCaseWizardPageOne_android);
		fAndroid.setSelection(true);
		// One listener is enough: in an SWT radio group the Android button also gets a selection
		// event when it loses its selection, so choosing iOS sets IOS here.
		fAndroid.addListener(SWT.Selection, e -> {
			osTemplate = fAndroid.getSelection() ?  OsTemplate.ANDROID : OsTemplate.IOS;
		});

		fIOS = new Button(inner, SWT.RADIO);
		fIOS.setText(WizardMessages.NewTestCaseWizardPageOne_iOS);
	}

	// -------- Validation ---------

	private void updateBuildPathMessage() {
		IPackageFragmentRoot root = getPackageFragmentRoot();
		if (root != null) {
			// The label is updated only when the type or framework changed, and only once the
			// label exists.
			if (refreshProjectType(root.getJavaProject()) && fProjectTypeInfo != null) {
				updateProjectType();
			}
		}
	}

	@Override
	protected IStatus packageChanged() {
		IStatus status = super.packageChanged();
		// Keeps the type completion processor scoped to the package now entered.
		fClassToTestCompletionProcessor.setPackageFragment(getPackageFragment());
		return status;
	}

	@Override
	protected void createTypeMembers(IType type, ImportsManager imports, IProgressMonitor monitor) throws CoreException {
		// The template is chosen by test type and framework, then by the OS predicate. With no
		// matching file, the class gets no template members and createType adds no imports.
		TemplateFile template = ProjectTemplates.select(testType, testFramework).findJavaFile(osTemplate).orElse(null);
		if (template != null) {
			classTemplate = new ClassTemplate();
			try {
				classTemplate.load(template);
			} catch (IOException e) {
				STPlugin.log("Error reading the " + template + " template", e);
				// On a read failure, the error is logged, no members are created and the type
				// itself is still made.
				classTemplate = null;
				return;
			}
			try {
				for (String pkg : classTemplate.imports()) {
					imports.addImport(pkg);
				}
				for (ClassTemplate.Member member : classTemplate.members()) {
					// A member ending in ';' becomes a field, and anything else becomes a method.
					// The members are added in template order.
					if (member.isField()) {
						type.createField(member.contents, null, true, monitor);
					} else {
						type.createMethod(member.contents, null, true, monitor);
					}
				}
			} catch (JavaModelException e) {
				STPlugin.log("Error generating type members from " + template, e);
				// The error is logged and then rethrown, so type creation stops.
				throw e;
			}
		} else {
			classTemplate = null;
		}
	}

	@Override
	public void createType(IProgressMonitor monitor) throws CoreException, InterruptedException {
		// super.createType calls createTypeMembers, so classTemplate is set or cleared before this
		// check.
		super.createType(monitor);
		if (classTemplate != null) {
			IType type = getCreatedType();
			ICompilationUnit cu = type.getCompilationUnit();
			Set<String> imports = new HashSet<>();
			for (IImportDeclaration declaration : cu.getImports()) {
				imports.add(declaration.getElementName());
			}
			ImportRewrite importsRewrite = null;
			// Only template imports missing from the saved unit are added. For example, if the
			// template imports a.B and c.D and the unit already has a.B, only c.D is written. The
			// rewrite is created only when at least one import is missing.
			for (String pkg : classTemplate.imports()) {
				if (!imports.contains(pkg)) {
					if (importsRewrite == null) {
						importsRewrite = StubUtility.createImportRewrite(cu, true);
					}
					importsRewrite.addImport(pkg);
				}
			}
			if (importsRewrite != null) {
				TextEdit edit = importsRewrite.rewriteImports(monitor);
				applyEdit(cu, edit);
			}
		}
	}

	private static void applyEdit(ICompilationUnit cu, TextEdit edit) throws CoreException {
		IFile file = (IFile) cu.getResource();
		// The edit is applied and the unit saved only when the file can be made writable.
		// Otherwise the unit is left as created.
		IStatus status = Resources.makeCommittable(file, null);
		if (status.isOK()) {
			cu.applyTextEdit(edit, null);
			cu.save(null, true);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Settings are handled when the page is hidden, whether by moving away or by closing.
		if (!visible) {
			saveWidgetValues();
		}
	}

	/**
	 * Always reports OK, whatever the project.
	 */
	protected IStatus validateIfJUnitProject() {
		return ValidationStatus.ok();
	}

	@Override
	protected IStatus superClassChanged() {
		IStatus stat = super.superClassChanged();
		// Errors from the base check, such as a bad name, come first and stop the lookup.
		if (stat.getSeverity() != IStatus.OK) {
			return stat;
		}
		String superClassName = getSuperClass();
		// An empty or blank name, or java.lang.Object, needs no lookup.
		if (superClassName != null && !superClassName.trim().equals("") && !superClassName.equals("java.lang.Object")) { //$NON-NLS-1$ //$NON-NLS-2$

			if (getPackageFragmentRoot() != null) {
				try {
					IType type = resolveClassNameToType(getPackageFragmentRoot().getJavaProject(), getPackageFragment(),
							superClassName);
					if (type == null) {
						// A superclass that cannot be found is only a warning, so the type can
						// still be created.
						return ValidationStatus.warning(WizardMessages.NewTestCaseWizardPageOne_error_superclass_not_exist);
					} else if (type.isInterface()) {
						return ValidationStatus.error(WizardMessages.NewTestCaseWizardPageOne_error_superclass_is_interface);
					}
				} catch (JavaModelException e) {
					// A lookup failure is logged and the superclass is accepted.
					STPlugin.log(e);
				}
			}
			return ValidationStatus.ok();

		}
		return ValidationStatus.ok();
	}

	/**
	 * Tries to resolve the given class name to an IType.
	 *
	 * @param jproject         The java project
	 * @param pack             The package fragment
	 * @param classToTestName  The class name
	 * @return Returns the resolved type or null
	 * @throws JavaModelException
	 */
	private IType resolveClassNameToType(IJavaProject jproject, IPackageFragment pack, String classToTestName)
			throws JavaModelException {
		if (!jproject.exists()) {
			return null;
		}
		IType type = jproject.findType(classToTestName);
		// The name is looked up first as given, then in the current package unless it is the
		// default one, then in java.lang. For example, "BaseTest" in package com.x is tried as
		// BaseTest, then com.x.BaseTest, then java.lang.BaseTest.
		if (type == null && pack != null && !pack.isDefaultPackage()) {
			type = jproject.findType(pack.getElementName(), classToTestName);
		}
		if (type == null) {
			type = jproject.findType("java.lang", classToTestName); //$NON-NLS-1$
		}
		return type;
	}

	// -------- Settings ---------

	private void restoreWidgetValues() {
		this.getDialogSettings();
	}

	private void saveWidgetValues() {
		this.getDialogSettings();
	}

	private String getDefaultSuperClassName() {
		// Fully qualified, so superClassChanged can resolve it with the first findType call.
		return "com.torlelin.auto.BaseTest"; //$NON-NLS-1$
	}
}

/*
 * Takes a Java project through configuration in one ordered test. The configure action from the
 * popupMenus extension runs on the project and its wizard is finished. The project's property page
 * is then opened and checked. Last, the new test case wizard creates LoginTest in the
 * src/com/torlelin/auto package that configuration filled with BaseTest.java.
 */
package com.torlelin.stae.ui.project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.stae.WB;
import com.torlelin.stae.ui.test.NewTestCaseCreationWizard;

import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class ConfigureProjectTest {

	@Test
	void configuresAProjectShowsItsPropertyPageAndMakesANewTest() throws Exception {
		IJavaProject javaProject = WB.javaProject("configured");
		IProject project = javaProject.getProject();
		// The first action child of the contribution with id com.torlelin.stae.ui.configureProject
		// is instantiated from its class attribute.
		IConfigurationElement element = Stream
				.of(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
				.filter(c -> "com.torlelin.stae.ui.configureProject".equals(c.getAttribute("id"))).findFirst()
				.get().getChildren("action")[0];
		IObjectActionDelegate action = (IObjectActionDelegate) element.createExecutableExtension("class");
		// The action gets the active part and a selection holding only the project before it runs;
		// it goes through WB.async because its wizard is pressed from here.
		WB.async(() -> {
			action.setActivePart(null, WB.page().getActivePart());
			action.selectionChanged(null, new StructuredSelection(project));
			action.run(null);
		});
		WizardDialog configure = WB.window(WizardDialog.class);
		WB.press(configure, "Finish");
		// Configuration counts as done only when the dialog has closed, the nature is present and
		// BaseTest.java exists.
		WB.waitUntil("the configured project", () -> configure.getShell() == null
				&& project.hasNature("com.torlelin.stae.stnature")
				&& project.getFile("src/com/torlelin/auto/BaseTest.java").exists());

		assertTrue(WB.sync(() -> {
			PreferenceDialog properties = PreferencesUtil.createPropertyDialogOn(null, project,
					"com.torlelin.stae.ui.projectPropertyPage", null, null);
			// Not blocking on open lets the selected page be checked and the dialog closed within
			// the same call.
			properties.setBlockOnOpen(false);
			properties.open();
			boolean shown = properties.getSelectedPage() instanceof ProjectPropertyPage;
			properties.close();
			return shown;
		}));

		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard(NewTestCaseCreationWizard.WIZARD_ID).createWizard();
		// The wizard is initialised with the package fragment of src/com/torlelin/auto as its
		// selection.
		WB.run(() -> wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(
				javaProject.findPackageFragment(project.getFolder("src/com/torlelin/auto").getFullPath()))));
		WizardDialog newTest = WB.sync(() -> new WizardDialog(WB.page().getWorkbenchWindow().getShell(), wizard));
		// A JFace dialog's open blocks by default, so it goes through WB.async while Finish is
		// pressed from here.
		WB.async(newTest::open);
		WB.window(WizardDialog.class);
		WB.waitUntil("the new test page", () -> newTest.getCurrentPage() != null);
		// true keeps the type name field editable.
		WB.run(() -> ((NewTypeWizardPage) newTest.getCurrentPage()).setTypeName("LoginTest", true));
		WB.press(newTest, "Finish");
		WB.waitUntil("the new test", () -> project.getFile("src/com/torlelin/auto/LoginTest.java").exists());
	}
}

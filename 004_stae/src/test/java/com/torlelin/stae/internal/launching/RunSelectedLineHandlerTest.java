/*
 * Runs two lines of the JUnit demo test from the project templates through the run-selected-line
 * command, and the shared helper checks that each launch ends with exit code 0. First the
 * handler's debug device option is set to the first Android of the cloud configured from system
 * properties; this must happen before the handler class loads. Then a project with the nature is
 * built from the template sources, which must compile without errors. The lines run in order
 * because the second types into the browser the first opened.
 */
package com.torlelin.stae.internal.launching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.stae.core.TestFramework;
import com.torlelin.stae.core.TestType;
import com.torlelin.stae.ui.project.ProjectConfiguration;
import com.torlelin.stae.ui.project.ProjectTemplates;
import com.torlelin.stae.ui.project.TemplateFile;

import java.lang.reflect.Field;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

@Tag("workbench")
class RunSelectedLineHandlerTest {

	@Test
	void runsASelectedLineOfTheSeeTestDemoOnTheDevice() throws Exception {
		// the handler's own option for a device without a device view: the stand-in's first Android
		BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
		// The debug options service holds the option that the handler reads, and debug is switched
		// on before the option is set.
		DebugOptions options = context.getService(context.getServiceReference(DebugOptions.class));
		options.setDebugEnabled(true);
		String serial = LaunchTests.configureCloud();
		options.setOption("com.torlelin.stae.launching/debug/runLine/device", serial);
		// read when the handler class loads: a handler loaded earlier would wait on a "no device" box
		Field device = RunSelectedLineHandler.class.getDeclaredField("DEBUG_DEVICE_UID");
		device.setAccessible(true);
		// Reading the static field by reflection checks the load order: if the handler class was
		// loaded earlier, the field holds an older value and the test stops here with that
		// message.
		assertEquals(serial, device.get(null), "the handler was loaded before the device option was set");
		LaunchTests.openDeviceAtHome();
		IJavaProject project = LaunchTests.createProject("runLine");
		IFolder folder = project.getProject().getFolder("src/com");
		// Creates the nested package folders under src/com one by one: each pass creates the
		// current folder and steps into its child, and the last child is created after the loop.
		for (String name : new String[] { "torlelin", "auto" }) {
			folder.create(true, true, null);
			folder = folder.getFolder(name);
		}
		folder.create(true, true, null);
		for (TemplateFile file : ProjectTemplates.select(TestType.SEE_TEST, TestFramework.JUNIT).getTemplateFiles()) {
			if (file.toString().endsWith(".java")) {
				// Only the Java templates are copied, filled with the stub configuration, into the
				// innermost package folder.
				folder.getFile(file.toString()).create(file.getContents(ProjectConfiguration.STUB), true, null);
			}
		}
		// A full build runs first, because problem markers exist only after the builder has
		// compiled the sources.
		project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(project.getProject().findMaxProblemSeverity(IMarker.PROBLEM, true,
				IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR, "the templates do not compile");

		IFile demo = folder.getFile("AndroidDemoTest.java");
		// one run opens the browser, the next types into its URL field: it goes on from the screen left
		for (String line : new String[] { "client.click(\"NATIVE\", \"xpath=//*[@id='icon_browser']\", 0, 1);",
				"client.elementSendText(\"NATIVE\", \"xpath=//*[@id='url']\", 0, \"example.com\");" }) {
			LaunchTests.runLine(() -> {
				ITextEditor editor = (ITextEditor) IDE.openEditor(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), demo);
				String text = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
				// With length 0, selectAndReveal puts the caret at the start of the line, so the
				// command gets a caret position rather than a text selection.
				editor.selectAndReveal(text.indexOf(line), 0);
				editor.getSite().getService(IHandlerService.class)
						.executeCommand("com.torlelin.stae.launching.runSelectedLine", null);
			});
		}
	}
}

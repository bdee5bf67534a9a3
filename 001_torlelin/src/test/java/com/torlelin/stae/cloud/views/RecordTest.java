/*
 * Records tests from device tabs and checks the results. recordAndStop runs a start action and,
 * once the active editor is a TestEditor, feeds input to the device. When the editor's command
 * list reaches an exact size it presses the stop tool, then waits for activeRecording to clear.
 * save stores that editor's test under tests/ of a project through the Save As wizard. One test
 * records a single tap; the other starts through the capabilities wizard with uploaded
 * applications, saves the recording, checks the saved text and runs the test, which must exit with
 * 0.
 */
package com.torlelin.stae.cloud.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.torlelin.ide.cloud.CloudConnection;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.WB;
import com.torlelin.stae.cloud.views.recording.wizard.RecordWizardDialog;
import com.torlelin.stae.cloud.views.recording.wizard.RecordingWizardPage;
import com.torlelin.stae.editors.TestEditor;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class RecordTest {

	/** A tap at a point of the device's screen. */
	private static void touch(DeviceTab tab, int x, int y) {
		// The scale maps device-screen points to canvas pixels; e.g. with scale 0.5 the point
		// (40,70) becomes an event at (20,35), the cast dropping any fraction.
		double scale = tab.getScreenCanvas().getScale();
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			Event event = new Event();
			event.x = (int) (x * scale);
			event.y = (int) (y * scale);
			event.button = 1;
			tab.getScreenCanvas().notifyListeners(type, event);
		}
	}

	/**
	 * commands is the exact size the recorded command list must reach; if the input yields more or
	 * fewer, that condition never holds.
	 */
	private static TestEditor recordAndStop(DeviceTab tab, Runnable start, int commands, WB.Step input) {
		start.run();
		// An active TestEditor is the sign that recording has begun, so input must not be fed
		// before this point.
		WB.waitUntil("the recording editor", () -> WB.page().getActiveEditor() instanceof TestEditor);
		TestEditor editor = WB.sync(() -> (TestEditor) WB.page().getActiveEditor());
		WB.run(input);
		WB.waitUntil("the recorded commands", () -> editor.getTestDevelopmentFile().getCommandsList().size() == commands);
		WB.tool(WB.field(tab, "toolBar"), "Stop recording on this device");
		// The helper returns only once the tab's activeRecording field is null, so the caller can
		// save a finished recording.
		WB.waitUntil("the end of the recording", () -> WB.field(tab, "activeRecording") == null);
		return editor;
	}

	/** Uploads the application from the recording wizard, as its Upload button does once the file is chosen. */
	private static void upload(RecordingWizardPage page, File application) {
		// startUploadAppTask is reached by reflection with the file's path, so no file chooser is
		// opened; renaming that method breaks this helper.
		WB.async(() -> {
			Method start = RecordingWizardPage.class.getDeclaredMethod("startUploadAppTask", String.class);
			start.setAccessible(true);
			start.invoke(page, application.getPath());
		});
	}

	private static void save(TestEditor editor, IProject project, String name) {
		// doSaveAs goes through WB.async because the wizard it opens is driven from here
		// afterwards.
		WB.async(editor::doSaveAs);
		WizardDialog dialog = WB.window(WizardDialog.class);
		WB.run(() -> {
			// The first Combo is taken as the project list and the first Text as the file name, so
			// the order of the dialog's controls matters.
			Combo projects = WB.find(dialog.getShell(), Combo.class, c -> true).get(0);
			projects.select(projects.indexOf(project.getName()));
			WB.find(dialog.getShell(), Text.class, t -> true).get(0).setText(name);
		});
		WB.press(dialog, "Finish");
		// The saved file is expected at tests/<name>.test, e.g. tests/recorded.test for the first
		// test.
		WB.waitUntil("the saved test", () -> project.getFile("tests/" + name + ".test").exists());
	}

	@Test
	void recordsATestAndSavesIt() throws Exception {
		IProject project = WB.javaProject("recordings").getProject();
		DeviceTab tab = WB.openDevice("Pixel 6");
		// One touch at device point (40,70) must give exactly one recorded command.
		TestEditor editor = recordAndStop(tab,
				() -> WB.tool(WB.field(tab, "toolBar"), "Start recording on this device"), 1, () -> touch(tab, 40, 70));
		save(editor, project, "recorded");
		WB.run(() -> WB.page().closeEditor(editor, false));
	}

	@Test
	void recordsWithTheCapabilitiesWizardOnAnApplicationAndRunsTheTest() throws Exception {
		IProject project = WB.configuredProject("recordings").getProject();
		DeviceTab tab = WB.openDevice("iPhone 12");
		// Two files with the same bytes but different names: Notes is uploaded to the cloud
		// project before recording starts, while Maps is left for the wizard to upload.
		File ipa = new File(Files.createTempDirectory("apps").toFile(), "Notes-2.0.ipa");
		Files.write(ipa.toPath(), new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		File maps = new File(ipa.getParentFile(), "Maps-1.0.ipa");
		Files.copy(ipa.toPath(), maps.toPath());
		CloudConnection cloud = CloudProvider.getInstance().connect().get();
		cloud.applications().upload(cloud.getProjectId(), new ApplicationUpload(ipa));
		TestEditor editor = recordAndStop(tab, () -> {
			WB.tool(WB.field(tab, "toolBar"), "Capabilities Wizard");
			RecordWizardDialog wizard = WB.window(RecordWizardDialog.class);
			// The application list counts as loaded once exactly one combo has an item containing
			// notes, ignoring case.
			WB.waitUntil("the applications", () -> WB.find(wizard.getShell(), Combo.class,
					c -> Stream.of(c.getItems()).anyMatch(i -> i.toLowerCase().contains("notes"))).size() == 1);
			RecordingWizardPage page = (RecordingWizardPage) wizard.getCurrentPage();
			upload(page, maps);
			WB.waitUntil("the uploaded application", () -> page.getSelectedCloudApplication().getName().contains("maps"));
			upload(page, ipa); // already in the cloud
			MessageDialog error = WB.window(MessageDialog.class);
			// The error dialog's message field, read by name, must mention conflicts.
			assertTrue(String.valueOf((Object) WB.field(error, "message")).contains("conflicts"));
			WB.press(error, "OK");
			WB.run(() -> {
				Combo apps = WB.find(wizard.getShell(), Combo.class, c -> true).get(0);
				// Every item containing notes is selected and a Selection event sent, since select
				// alone runs no listener; the wizard's selected application must then be Notes.
				for (int i = 0; i < apps.getItemCount(); i++) {
					if (apps.getItem(i).toLowerCase().contains("notes")) {
						apps.select(i);
						apps.notifyListeners(SWT.Selection, new Event());
					}
				}
				assertTrue(page.getSelectedCloudApplication().getName().toLowerCase().contains("notes"));
				Button install = WB.find(wizard.getShell(), Button.class, b -> "Install".equals(b.getText())).get(0);
				// The Install checkbox is set and its listener run by hand in the same way.
				install.setSelection(true);
				install.notifyListeners(SWT.Selection, new Event());
			});
			WB.press(wizard, "Record");
		}, 3, () -> {
			touch(tab, 40, 130); // the application's text field
			for (char c : new char[] { 0, 'B', 'o', 'b' }) { // Shift has no character
				Event key = new Event();
				key.character = c;
				tab.getScreenCanvas().notifyListeners(SWT.KeyDown, key);
			}
			touch(tab, 40, 190); // its button
		});
		save(editor, project, "wizard");
		String saved = new String(project.getFile("tests/wizard.test").getContents().readAllBytes(), StandardCharsets.UTF_8);
		// The typed text must appear in the saved file as the quoted string Bob.
		assertTrue(saved.contains("\"Bob\""), saved);

		// Launches present before the run are kept so the new launch can be told apart; the run is
		// the first launch missing from this list.
		List<ILaunch> before = List.of(DebugPlugin.getDefault().getLaunchManager().getLaunches());
		WB.tool(WB.field(editor, "testToolbar"), "Run Test");
		WB.waitUntil("the run of the test", 120, () -> Stream.of(DebugPlugin.getDefault().getLaunchManager().getLaunches())
				.anyMatch(l -> !before.contains(l) && l.isTerminated()));
		IProcess run = Stream.of(DebugPlugin.getDefault().getLaunchManager().getLaunches())
				.filter(l -> !before.contains(l)).findFirst().get().getProcesses()[0];
		// On failure the message carries the process's standard output followed by its error
		// output.
		assertEquals(0, run.getExitValue(), run.getStreamsProxy().getOutputStreamMonitor().getContents()
				+ run.getStreamsProxy().getErrorStreamMonitor().getContents());
		WB.run(() -> WB.page().closeEditor(editor, false));
	}
}

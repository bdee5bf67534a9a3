/*
 * Runs the two recorded commands of a test file one at a time on the device open in the IDE, as
 * the test editor does for a selected line. The shared launch helper checks that each line launch
 * ends with exit code 0.
 */
package com.torlelin.stae.internal.launching;

import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.stae.actions.RecorderTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.EditorPart;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class RunRecorderLineHandlerTest {

	@Test
	void runsTheRecordedCommandsOfATestFromItsEditor() throws Exception {
		LaunchTests.openDeviceAtHome(); // connects the IDE to the stand-in cloud
		IFile file = LaunchTests.createProject("runRecorded").getProject().getFile("browser.test");
		String test = "{\"deviceOs\":\"ANDROID\",\"capabilities\":{},\"commands\":[" + click("icon_browser") + ","
				+ click("url") + "]}";
		// The file is an Android test with two clicks, first on the browser icon and then on the
		// URL field.
		file.create(new ByteArrayInputStream(test.getBytes(StandardCharsets.UTF_8)), true, null);

		// each line runs on its own on the device open in the IDE: the second needs the browser the first left
		for (int line = 0; line < 2; line++) {
			int selected = line;
			// Each run gets a one-command sublist. The editor is opened inside the action because
			// the runner needs the editor part, and the helper runs the action on the UI thread.
			LaunchTests.runLine(() -> {
				EditorPart editor = (EditorPart) IDE.openEditor(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
				TestDevelopmentFile testFile = TestDevelopmentFile.readFromStream(file.getContents());
				RecorderTestRunner.runCommands(editor, testFile,
						testFile.getCommandsList().subList(selected, selected + 1), false);
			});
		}
	}

	/**
	 * Builds the JSON of a native CLICK on the element whose id attribute equals the given id,
	 * with the id also as its handle.
	 */
	private static String click(String id) {
		return "{\"command\":\"CLICK\",\"arguments\":{},\"element\":{\"ident\":{\"ElementIdentifier\":\"//*[@id='"
				+ id + "']\",\"Context\":\"NATIVE\"},\"handle\":\"" + id + "\"}}";
	}
}

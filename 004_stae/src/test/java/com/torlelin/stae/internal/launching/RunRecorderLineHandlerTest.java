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
		String serial = LaunchTests.configureCloud();
		IFile file = LaunchTests.createProject("runRecorded").getProject().getFile("browser.test");
		String test = "{\"deviceOs\":\"ANDROID\",\"capabilities\":{\"deviceQuery\":\"@serialnumber='" + serial + "'\"},"
				+ "\"commands\":[{\"command\":\"CLICK\",\"arguments\":{},\"element\":{\"ident\":"
				+ "{\"ElementIdentifier\":\"//*[@id='icon_browser']\",\"Context\":\"NATIVE\"},\"handle\":\"browser\"}}]}";
		file.create(new ByteArrayInputStream(test.getBytes(StandardCharsets.UTF_8)), true, null);

		LaunchTests.runLine(() -> {
			EditorPart editor = (EditorPart) IDE.openEditor(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
			TestDevelopmentFile testFile = TestDevelopmentFile.readFromStream(file.getContents());
			RecorderTestRunner.runCommands(editor, testFile, testFile.getCommandsList(), true);
		});
	}
}

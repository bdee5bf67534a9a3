package com.torlelin.stae.internal.launching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.torlelin.stae.STPlugin;
import com.torlelin.stae.WB;
import com.torlelin.stae.cloud.views.DeviceTab;
import com.torlelin.stae.core.STCore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/** What the run-line tests share: the stand-in cloud, a project with the nature, and a line launch. */
class LaunchTests {

	interface UiAction {
		void run() throws Exception;
	}

	/** The IDE's cloud is the stand-in that the harness started; returns the serial number of its first Android. */
	static String configureCloud() throws Exception {
		STPlugin.getCloudPreferences().put("cloud.url", System.getProperty("standin.url"));
		STPlugin.getCloudPreferences().put("access.key", System.getProperty("standin.accessKey"));
		String settings = new String(Files.readAllBytes(Paths.get(System.getProperty("standin.settings"))));
		Matcher android = Pattern.compile("\"serial\": *\"([^\"]+)\"[^}]*\"os\": *\"ANDROID\"").matcher(settings);
		android.find();
		return android.group(1);
	}

	/** Opens the first Android in the IDE, as a user does before running lines on it, on its home screen. */
	static void openDeviceAtHome() throws Exception {
		DeviceTab tab = WB.openDevice("Galaxy S10");
		WB.tool(WB.field(tab, "toolBar"), "Home");
		WB.sync(() -> null); // after the key, which the UI thread sends
	}

	static IJavaProject createProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) },
				project.getFolder("bin").getFullPath(), null);
		description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID, STCore.NATURE_ID });
		project.setDescription(description, null);
		return javaProject;
	}

	/**
	 * Runs the action in the UI thread and waits for the line launch it starts to end with exit code 0. A dialog
	 * shown instead is closed and its text fails the test.
	 */
	static void runLine(UiAction action) throws Exception {
		List<ILaunch> before = Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches());
		Display display = PlatformUI.getWorkbench().getDisplay();
		Exception[] error = new Exception[1];
		display.asyncExec(() -> {
			try {
				action.run();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		ILaunch launch = null;
		for (int i = 0; i < 600 && launch == null && error[0] == null; i++) {
			Thread.sleep(100);
			launch = Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunches())
					.filter(l -> !before.contains(l) && l.getLaunchConfiguration() != null)
					.findFirst().orElse(null);
		}
		if (error[0] != null) {
			throw error[0];
		}
		if (launch == null) {
			String[] dialogs = new String[1];
			display.asyncExec(() -> {
				Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				for (Shell shell : display.getShells()) {
					if (shell != window && shell.isVisible()) {
						dialogs[0] = shell.getText() + ": " + Arrays.toString(shell.getChildren());
						shell.close();
					}
				}
			});
			Thread.sleep(2000);
			fail("no line launch; dialog " + dialogs[0]);
		}
		assertEquals("com.torlelin.stae.launching.line",
				launch.getLaunchConfiguration().getAttribute("com.torlelin.stae.launching.line", ""));
		for (int i = 0; i < 1200 && !launch.isTerminated(); i++) {
			Thread.sleep(100);
		}
		IProcess process = launch.getProcesses()[0];
		assertNotNull(process.getStreamsProxy());
		assertEquals(0, process.getExitValue(), process.getStreamsProxy().getOutputStreamMonitor().getContents()
				+ process.getStreamsProxy().getErrorStreamMonitor().getContents());
	}
}

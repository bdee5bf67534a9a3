/*
 * Helpers for workbench tests, which run code on the SWT UI thread and poll from the test thread
 * for its effects. sync and run block on Display.syncExec and turn any failure into an
 * AssertionError. async queues a step without waiting, so a dialog it opens does not hold up the
 * test, and window() then finds that dialog by polling the open shells. field() reaches private
 * widgets and actions by reflection. On top of these sit helpers that connect to the cloud, create
 * workspace projects and files, open devices and configure projects through the same actions a
 * user triggers.
 */
package com.torlelin.stae;

import static org.junit.jupiter.api.Assertions.fail;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.cloud.views.CloudDevicesView;
import com.torlelin.stae.cloud.views.DeviceTab;
import com.torlelin.stae.cloud.views.DevicesView;
import com.torlelin.stae.core.STCore;
import com.torlelin.stae.core.TestFramework;
import com.torlelin.stae.model.ProjectModelProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** Runs workbench test steps in the UI thread and waits for their effects. */
public final class WB {
	/**
	 * Like Runnable, but it may throw checked exceptions; run wraps it in a Callable for sync.
	 */
	public interface Step {
		void run() throws Exception;
	}

	private WB() {
	}

	/**
	 * Blocks until the UI thread has run the callable. Any throwable is caught there and rethrown
	 * on the calling thread as an AssertionError that wraps it, so the test fails instead of the
	 * UI loop.
	 */
	public static <T> T sync(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		return result.get();
	}

	/**
	 * sync for a step that has no result; the Callable returns null.
	 */
	public static void run(Step step) {
		sync(() -> {
			step.run();
			return null;
		});
	}

	/** Starts a step that may open a modal window, without waiting for it. */
	public static void async(Step step) {
		Display.getDefault().asyncExec(() -> {
			try {
				step.run();
			} catch (Exception e) {
				// Checked exceptions are rethrown unchecked on the UI thread, where no caller is
				// waiting to see them.
				throw new RuntimeException(e);
			}
		});
	}

	public static void waitUntil(String what, Callable<Boolean> condition) {
		waitUntil(what, 60, condition);
	}

	/**
	 * Evaluates the condition on the UI thread every 200 ms until it returns true. It fails the
	 * test once the deadline passes, for example after 60 seconds with the shorter overload.
	 */
	public static void waitUntil(String what, int seconds, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Boolean.TRUE.equals treats a null result as not yet, instead of letting it unbox into a
		// NullPointerException.
		while (!Boolean.TRUE.equals(sync(condition))) {
			// The deadline is checked only after a false result, so a condition that becomes true
			// at the last poll still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling, so only a true result or the
				// deadline ends the loop.
				Thread.currentThread().interrupt();
			}
		}
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public static void command(String id) {
		async(() -> {
			// Activates the first workbench window, then runs the command asynchronously, because
			// the command may open a dialog that the test must go on to find.
			PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
		});
	}

	/**
	 * Polls all shells until the data of one is an instance of the type, then returns that window.
	 * If several match, the last one in Display order wins.
	 */
	public static <T extends Window> T window(Class<T> type) {
		AtomicReference<T> window = new AtomicReference<>();
		waitUntil(type.getSimpleName(), () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (type.isInstance(shell.getData())) {
					window.set(type.cast(shell.getData()));
				}
			}
			return window.get() != null;
		});
		return window.get();
	}

	/**
	 * Depth-first search from root, with root itself included, returning every control of the type
	 * that passes the filter, in tree order.
	 */
	public static <T extends Control> List<T> find(Control root, Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && filter.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type, filter));
			}
		}
		return found;
	}

	/** Presses the button with this label (mnemonics left out), without waiting. */
	public static void press(Window window, String label) {
		// Ampersands are removed, so "&Finish" matches "Finish". If no button matches, get(0)
		// throws on the UI thread.
		async(() -> find(window.getShell(), Button.class, b -> b.getText().replace("&", "").equals(label)).get(0)
				.notifyListeners(SWT.Selection, new Event()));
	}

	/** Clicks the tool item with this tool tip, without waiting. */
	public static void tool(ToolBar bar, String tooltip) {
		// If no tool item has this tool tip, findFirst().get() throws NoSuchElementException on
		// the UI thread.
		async(() -> Stream.of(bar.getItems()).filter(i -> tooltip.equals(i.getToolTipText())).findFirst().get()
				.notifyListeners(SWT.Selection, new Event()));
	}

	/** The text on the clipboard. */
	public static String clipboard() {
		return sync(() -> {
			// Created inside sync, because the SWT Clipboard needs the current Display. It is
			// disposed in finally, even when reading fails, and the result is null when the
			// clipboard holds no text.
			Clipboard clipboard = new Clipboard(Display.getCurrent());
			try {
				return (String) clipboard.getContents(TextTransfer.getInstance());
			} finally {
				clipboard.dispose();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object object, String name) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Points the plug-in at the stand-in cloud and connects. */
	public static void connect() throws Exception {
		// The URL and access key come from the standin.url and standin.accessKey system
		// properties.
		STPlugin.getCloudPreferences().put(CloudPreference.URL, System.getProperty("standin.url"));
		STPlugin.getCloudPreferences().put(CloudPreference.ACCESS_KEY, System.getProperty("standin.accessKey"));
		// Logging out first drops any earlier connection. The test then waits up to 30 seconds for
		// connect(), and its failure surfaces as an exception.
		CloudProvider.getInstance().logout();
		CloudProvider.getInstance().connect().get(30, TimeUnit.SECONDS);
	}

	static final String TEST = "{\"deviceOs\":\"ANDROID\",\"capabilities\":{\"testName\":\"login\"},\"commands\":["
			+ "{\"command\":\"CLICK\",\"arguments\":{},\"element\":{\"ident\":{\"ElementIdentifier\":\"//*[@text='Login']\","
			+ "\"Context\":\"NATIVE\"},\"handle\":\"login\"}},"
			+ "{\"command\":\"SEND_KEYS\",\"arguments\":{\"text\":\"hello\"}}]}";

	/** A recorded test tests/login.test (a click and a typing) in a Java project. */
	public static IFile testFile(String project) throws Exception {
		// The project, folder and file are created only when missing, so later calls return the
		// same file with its first content unchanged.
		IProject p = javaProject(project).getProject();
		IFolder folder = p.getFolder("tests");
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		IFile file = folder.getFile("login.test");
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(TEST.getBytes(StandardCharsets.UTF_8)), true, null);
		}
		return file;
	}

	/** Collects the errors the plug-ins log until closed. */
	public static class Errors implements AutoCloseable {
		/**
		 * A concurrent list, because log listeners may be called on other threads while the test
		 * reads it.
		 */
		public final List<IStatus> logged = new CopyOnWriteArrayList<>();
		private final ILogListener listener = (status, plugin) -> {
			// Keeps only ERROR statuses from plug-ins whose id starts with com.torlelin.
			if (status.getSeverity() == IStatus.ERROR && status.getPlugin().startsWith("com.torlelin")) {
				logged.add(status);
			}
		};

		/**
		 * Registers the listener on construction; close() must be called, or the listener stays
		 * registered for the rest of the run.
		 */
		public Errors() {
			Platform.addLogListener(listener);
		}

		@Override
		public void close() {
			Platform.removeLogListener(listener);
		}
	}

	/** Opens the device from the Cloud Devices view and returns its tab once its screen shows. */
	public static DeviceTab openDevice(String name) throws Exception {
		connect();
		CloudDevicesView view = (CloudDevicesView) sync(() -> page().showView(CloudDevicesView.ID));
		TreeViewer viewer = field(view, "viewer");
		// The refresh runs on the UI thread, then the tree is polled until a device with exactly
		// this name is listed.
		run(() -> ((Action) field(view, "refreshTableAction")).run());
		waitUntil("the device " + name, () -> Stream.of(viewer.getTree().getItems())
				.anyMatch(i -> ((Device) i.getData()).getName().equals(name)));
		Device device = sync(() -> {
			Device d = Stream.of(viewer.getTree().getItems()).map(i -> (Device) i.getData())
					.filter(i -> i.getName().equals(name)).findFirst().get();
			DevicesView devices = (DevicesView) page().findView(DevicesView.ID);
			// Opens a reflection only when the Devices view has no tab for the device; otherwise
			// the existing tab is selected in the view's tab folder.
			if (devices == null || devices.getActiveDeviceTab(d) == null) {
				viewer.setSelection(new StructuredSelection(d));
				((Action) field(view, "openReflectionAction")).run();
			} else {
				CTabFolder folder = field(devices, "tabFolder");
				Stream.of(folder.getItems()).filter(i -> d.equals(i.getData())).forEach(folder::setSelection);
			}
			return d;
		});
		AtomicReference<DeviceTab> tab = new AtomicReference<>();
		// A one-element array, so the lambda can move the deadline; the open is retried at most
		// once every 5 seconds while no tab exists.
		long[] retry = { System.currentTimeMillis() + 5000 };
		waitUntil("the screen of " + name, () -> {
			DevicesView devices = (DevicesView) page().findView(DevicesView.ID);
			tab.set(devices == null ? null : devices.getActiveDeviceTab(device));
			if (tab.get() == null && System.currentTimeMillis() > retry[0]) {
				// refused while a previous test's session still held it or it was in cleanup: open it again
				retry[0] = System.currentTimeMillis() + 5000;
				viewer.setSelection(new StructuredSelection(device));
				((Action) field(view, "openReflectionAction")).run();
			}
			// Done only when the tab exists and its screen canvas holds an image.
			return tab.get() != null && tab.get().getScreenCanvas().getImage() != null;
		});
		return tab.get();
	}

	/** A Java project configured for mobile automation (Appium, JUnit) through the project's popup action. */
	public static IJavaProject configuredProject(String name) throws Exception {
		IJavaProject javaProject = javaProject(name);
		IProject project = javaProject.getProject();
		if (!STCore.hasSeeTestNature(project)) {
			// Finds the configureProject contribution among the popup menu extensions and
			// instantiates the class of its first action, giving the delegate that the project's
			// context menu uses.
			IConfigurationElement element = Stream
					.of(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
					.filter(c -> "com.torlelin.stae.ui.configureProject".equals(c.getAttribute("id"))).findFirst()
					.get().getChildren("action")[0];
			IObjectActionDelegate action = (IObjectActionDelegate) element.createExecutableExtension("class");
			// Asynchronous, so the test thread can go on to wait for the WizardDialog that the
			// action opens.
			async(() -> {
				action.setActivePart(null, page().getActivePart());
				action.selectionChanged(null, new StructuredSelection(project));
				action.run(null);
			});
			WizardDialog dialog = window(WizardDialog.class);
			run(() -> {
				Map<TestFramework, Button> frameworks = field(dialog.getCurrentPage(), "frameworks");
				// Leaves only the JUnit checkbox selected among the framework buttons on the
				// wizard's current page.
				frameworks.forEach((framework, button) -> button.setSelection(framework == TestFramework.JUNIT));
			});
			press(dialog, "Finish");
			waitUntil("the configured project", () -> dialog.getShell() == null && STCore.hasSeeTestNature(project));
		}
		return javaProject;
	}

	/** Makes the project the current one, as selecting it in the workbench does. */
	public static void select(IProject project) {
		// Calls the model provider's private selection listener directly, so no view needs focus
		// for the project to become current.
		run(() -> ((ISelectionListener) field(ProjectModelProvider.getInstance(), "listener")).selectionChanged(null,
				new StructuredSelection(project)));
	}

	/** A Java project with a source folder and the JRE. */
	public static IJavaProject javaProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Only a new project gets the Java nature, a src folder, and a classpath of src plus the
		// default JRE; an existing project is returned unchanged.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			IFolder src = project.getFolder("src");
			src.create(true, true, null);
			IJavaProject javaProject = JavaCore.create(project);
			javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
					JavaRuntime.getDefaultJREContainerEntry() }, null);
		}
		return JavaCore.create(project);
	}
}

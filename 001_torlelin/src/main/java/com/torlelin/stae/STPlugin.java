/*
 * Acts as the bundle activator and shared entry point of the UI plug-in. It registers itself as
 * the cloud layer's IDE adapter when constructed. On start it records the shared instance, opens a
 * tracker for the proxy service, and schedules background setup plus a UI job that initialises the
 * project model and opens the repository view. The static helpers for logging, views, preferences
 * and workspace queries reach the bundle through the static instance or the tracker, so logging is
 * dropped and the proxy service is null outside the start–stop window. View lookups take their IDs
 * from a ViewId annotation on the view class rather than from string constants.
 */
package com.torlelin.stae;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.ide.cloud.IDEAdapter;
import com.torlelin.stae.cloud.views.DevicesView;
import com.torlelin.stae.core.StatusConstants;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.model.ProjectModelProvider;
import com.torlelin.stae.ui.ViewId;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.tracker.ServiceTracker;

public class STPlugin extends AbstractUIPlugin implements IDEAdapter {

	public static final String BRANDING_ID = "com.torlelin.stae";
	public static final String PLUGIN_ID = "com.torlelin.stae.ui";

	// The shared instance.
	private static STPlugin plugin;
    /**
     * Opened in start, then set to null before being closed in stop; readers copy it to a local
     * first so a concurrent stop cannot null it between the check and the call.
     */
    private static ServiceTracker<IProxyService,IProxyService> proxyTracker;

	/**
	 * Serves both to find an existing console and to name a new one, so every caller of getConsole
	 * shares the same console.
	 */
	private static final String CONSOLE_NAME = "Mobile";

	public STPlugin() {
		// Registration happens here, before start runs, so the cloud layer can call back for
		// preferences even while the static instance is still unset.
		CloudProvider.setIDEAdapter(this);
	}
	
	/**
	 * This method is called upon plug-in activation
	 */
    @Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
        proxyTracker = new ServiceTracker<IProxyService,IProxyService>(context, IProxyService.class, null);
        proxyTracker.open();
		// Launch configuration setup runs as its own job, and start returns without waiting for
		// it.
		new STLaunchConfigurationSetup().schedule();
		// Project model initialisation and opening the view need the UI thread and a workbench
		// window, so they are deferred to a UI job rather than done during activation.
		Job job = new UIJob("Start Mobile Plugin") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				ProjectModelProvider.getInstance().init();
				try {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().showView("com.torlelin.stae.views.RepositoryView");
				} catch (PartInitException e) {
					// A failure to open the view is logged, and the job still returns OK, so it
					// does not surface as a job error.
					STPlugin.logErrorStatus("Error opening Repository view", e.getStatus());
				}
				return Status.OK_STATUS;
			}
			
		};
		job.schedule();
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
    @Override
	public void stop(BundleContext context) throws Exception {
    	// Clearing the field before close means getProxyService returns null, not a closed
    	// tracker's result, once shutdown begins.
    	ServiceTracker<IProxyService,IProxyService> temp = proxyTracker;
    	if (temp != null) {
    		proxyTracker = null;
    		temp.close();
    	}
		// From here on every static log method discards its status.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static STPlugin getDefault() {
		return plugin;
	}

	public static IProxyService getProxyService() {
		ServiceTracker<IProxyService, IProxyService> temp = proxyTracker;
		// Null before start, after stop, or when no proxy service is currently registered.
		return temp != null ? temp.getService() : null;
	}

	public static Preferences getCloudPreferences() {
		// The node is named after the branding ID, not PLUGIN_ID, and both getPreference overrides
		// read from it.
		return InstanceScope.INSTANCE.getNode(STPlugin.BRANDING_ID);
	}
	
	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		STImage.registerImages(reg);
	}

	public MessageConsole getConsole() {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		// Linear search by name: the first console named Mobile is reused and cast, and only when
		// none exists is a new one created and registered so that later calls find it.
		IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++)
			if (CONSOLE_NAME.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		// no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(CONSOLE_NAME, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}

	/**
	 * Logs the specified status with this plug-in's log.
	 * @param status status to log
	 */
	public static void log(IStatus status) {
		// Copied to a local so a concurrent stop cannot null it between check and use; when the
		// plug-in is not started the status is silently dropped.
		STPlugin p = plugin;
		if (p != null) {
			p.getLog().log(status);
		}
	}
	
	/**
	 * Logs an internal error with the specified message.
	 * 
	 * @param message the error message to log
	 */
	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, StatusConstants.INTERNAL_ERROR, message, null)); 
	}

	/**
	 * Logs an internal error with the specified status.
	 * 
	 * @param message the error message to log
	 * @param status the status to wrap, or null to log only the message
	 */
	public static void logErrorStatus(String message, IStatus status) {
		// A null status falls back to a plain error message; otherwise the given status becomes
		// the child of a multi-status carrying the message, so both appear in the log.
		if (status == null) {
			logErrorMessage(message);
		} else {
			MultiStatus multi = new MultiStatus(PLUGIN_ID, StatusConstants.INTERNAL_ERROR, message, null);
			multi.add(status);
			log(multi);
		}
	}

	/**
	 * Logs the specified throwable with this plug-in's log as an "Internal error".
	 * @param t exception to log 
	 */
	public static void log(Throwable t) {
		log("Internal error", t);
	}

	/**
	 * Logs the specified throwable with this plug-in's log.
	 * <p>Callers supply the message.</p> 
	 * @param message Exception message
	 * @param t exception to log 
	 */
	public static void log(String message, Throwable t) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, StatusConstants.INTERNAL_ERROR, message, t)); 
	}

	/**
	 * Log a warning, with the specified message and throwable.
	 * @param message warning message
	 * @param t throwable
	 */
	public static void logWarning(String message, Throwable t) {
		log(new Status(IStatus.WARNING, PLUGIN_ID, StatusConstants.INTERNAL_ERROR, message, t));
	}

	/**
	 * Log a warning, with the specified message.
	 * @param message warning message
	 */
	public static void logWarningMessage(String message) {
		logWarning(message, null);
	}
	
	public static void logInfo(String message) {
		// Unlike the other helpers, this status carries no code and no throwable.
		log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	/**
	 * Logs a network error as a warning, naming the running job if there is one.
	 * @param e the network exception
	 */
	public static void logNetworkError(Exception e) {
		String message=null;
		// currentJob is the job running on the calling thread. For example, inside a job named
		// Sync the message reads A network error occurred during: "Sync", while a call outside any
		// job gets the generic text.
		Job job = Job.getJobManager().currentJob();
		if (job != null) {
			message = NLS.bind("A network error occurred during: \"{0}\"", job.getName());
		} else
			message = "Network Error";
		// Logged as a warning with the NETWORK_ERROR code, unlike the INTERNAL_ERROR code used by
		// the other helpers.
		log(new Status(IStatus.WARNING, PLUGIN_ID, StatusConstants.NETWORK_ERROR, message, e));
	}
	
	@FunctionalInterface
	private static interface ShowViewFunction {
		IViewPart showView(String id) throws PartInitException;
	}

	public static <T extends IViewPart> T showView(IWorkbenchPage page, Class<T> viewClass) {
		return showView(viewClass, (viewId) -> page.showView(viewId));
	}

	public static <T extends IViewPart> T showViewNoFocus(IWorkbenchPage page, Class<T> viewClass) {
		// VIEW_VISIBLE makes the view visible without activating it, so focus stays on the current
		// part.
		return showView(viewClass, (viewId) -> page.showView(viewId, null, IWorkbenchPage.VIEW_VISIBLE));
	}

	private static <T extends IViewPart> T showView(Class<T> viewClass, ShowViewFunction showView) {
		ViewId viewIdAnnotation = viewClass.getAnnotation(ViewId.class);
		// A missing annotation is a programming error and is thrown, whereas the runtime failures
		// below are logged and turned into null.
		if (viewIdAnnotation == null)
			throw new IllegalArgumentException(viewClass.getName() + " is not annotated with @ViewId");
		IViewPart viewPart;
		try {
			viewPart = showView.showView(viewIdAnnotation.value());
		} catch (PartInitException e) {
			logErrorStatus("Error opening " + viewClass.getSimpleName(), e.getStatus());
			return null;
		}
		// The method returns null in two cases: when opening fails, and when the part under that
		// ID is not of the requested class.
		if (viewClass.isInstance(viewPart))
			return viewClass.cast(viewPart);
		logErrorMessage(viewClass.getName() + " view expected, got " + viewPart.getClass().getName());
		return null;
	}

	public static <T extends IViewPart> T findView(IWorkbenchPage page, Class<T> viewClass) {
		ViewId viewIdAnnotation = viewClass.getAnnotation(ViewId.class);
		if (viewIdAnnotation == null)
			throw new IllegalArgumentException(viewClass.getName() + " is not annotated with @ViewId");
		// findView never opens the view. A view that is not open yields null without logging, and
		// only a part of the wrong class is reported.
		IViewPart viewPart = page.findView(viewIdAnnotation.value());
		if (viewClass.isInstance(viewPart))
			return viewClass.cast(viewPart);
		if (viewPart != null)
			logErrorMessage(viewClass.getName() + " view expected," + " found "
					+ viewPart.getClass().getName());
		return null;
	}

	/**
	 * @return the active device, or null
	 */
	public static Device getActiveDevice(IWorkbenchPage page) {
		// Null when the devices view is not open in this page; otherwise whatever that view
		// reports as its active device.
		return Optional.ofNullable(findView(page, DevicesView.class))
				.map(DevicesView::getActiveDevice)
				.orElse(null);
	}

	/**
	 * @return the active device helper, or null
	 */
	public static DeviceConnection getActiveDeviceConnection(IWorkbenchPage page) {
		// Same lookup as getActiveDevice, but returns the view's connection helper.
		return Optional.ofNullable(findView(page, DevicesView.class))
				.map(DevicesView::getActiveDeviceHelper)
				.orElse(null);
	}

	@Override
	public String getPreference(String key, String defaultString) {
		// Preferences.get returns the default when the key is absent.
		return getCloudPreferences().get(key, defaultString);
	}

	@Override
	public long getPreference(String key, long defaultLong) {
		// getLong also returns the default when the stored value does not parse as a long.
		return getCloudPreferences().getLong(key, defaultLong);
	}

	/** @return the build ID, or null */
    public static String getBuildId() {
        // The build ID is read from the branding bundle, not from this UI bundle.
        Bundle bundle = Platform.getBundle(BRANDING_ID);
        if (bundle != null) {
            try (InputStream stream = FileLocator.openStream(bundle, new Path("about.mappings"), false)) {
                Properties properties = new Properties();
                properties.load(stream);
                // The build ID is the value under key 0 in about.mappings; a missing key gives
                // null, and a read failure is logged as a warning and also gives null.
                return properties.getProperty("0");
            } catch (IOException e) {
                logWarning("Error retrieving build number", e);
            }
        }
        return null;
    }

	public static List<IProject> findAllRelevantProjects() {
		// Keeps only projects that are accessible (existing and open) and have the Java nature, in
		// the order getProjects returns them.
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		return Stream.of(projects)
				.filter(IResource::isAccessible)
				.filter(JavaProject::hasJavaNature)
				.collect(Collectors.toList());
	}

	public static String getValidApplicationExtensions() {
		// Yields the semicolon-separated pattern list *.apk;*.ipa.
		return Stream.of("apk", "ipa")
				.map((e) -> "*." + e)
				.collect(Collectors.joining(";"));
	}

}

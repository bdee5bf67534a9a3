/*
 * Creates and starts a private Java application launch that runs LineRunner with a generated class
 * name as its only argument. The classpath is set explicitly: the plug-in bundle location holding
 * LineRunner first, then the project's unresolved runtime classpath, then the project's working
 * location for the plug-in. getBundleClasspath turns the bundle entry of LineRunner's class file
 * into a filesystem path for that first entry. When the launch yields exactly one process, that
 * process gets a console label and a progress job.
 */
package com.torlelin.stae.internal.launching;

import com.torlelin.stae.launching.LaunchingPlugin;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

public class Launcher {

	/**
	 * The attribute key is also stored as its own value, marking configurations created here.
	 */
	private static final String LINE_LAUNCH = "com.torlelin.stae.launching.line";

	/**
	 * The main type of the launch; its class file is also what getBundleClasspath searches for to
	 * locate the bundle.
	 */
	final private static String RUNNER_CLASS = LineRunner.class.getName();

	private static final String JAR_SEPARATOR = "!/"; //$NON-NLS-1$
	private static final String FILE_SCHEME = "file:"; //$NON-NLS-1$

	public static ILaunch runLine(IJavaProject javaProject,String elementName,String className,String device) throws CoreException {

		ILaunchConfigurationType lcType = getLaunchManager().getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
		IProject project = javaProject.getProject();
		// A null container keeps the configuration in workspace metadata rather than in a file
		// inside the project.
		ILaunchConfigurationWorkingCopy wc = lcType.newInstance(null, NLS.bind(Messages.Launcher_ConfigurationName, project.getName()));

		wc.setAttribute("org.eclipse.debug.ui.private", true); //$NON-NLS-1$
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, RUNNER_CLASS);

		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
		// The default classpath is turned off so that the explicit ATTR_CLASSPATH list built below
		// is used instead.
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);

		List<IRuntimeClasspathEntry> classpath = new ArrayList<>();

		// Add our bundle to the classpath
		try {
			// Putting the bundle first means LineRunner is found ahead of any same-named class on
			// the project classpath.
			classpath.add(getBundleClasspath("com.torlelin.stae.launching")); //$NON-NLS-1$
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching",
					Messages.Launcher_InternalErrorRunner, e));
		}
		
		// Add regular project classpath
		Collections.addAll(classpath, JavaRuntime.computeUnresolvedRuntimeClasspath(javaProject));
		
		// Add working location
		classpath.add(JavaRuntime.newArchiveRuntimeClasspathEntry(project.getWorkingLocation("com.torlelin.stae.launching")));
		
		List<String> classpathList = new ArrayList<>(classpath.size());
		for (IRuntimeClasspathEntry entry : classpath) {
			// The configuration stores classpath entries as memento strings, so each entry is
			// serialized here.
			classpathList.add(entry.getMemento());
		}
		

		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, classpathList);
		wc.setMappedResources(new IResource[] { project });

		// className is LineRunner's single argument; LineRunner exits with status 1 unless it
		// receives exactly one argument.
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, className);
		
		wc.setAttribute(LINE_LAUNCH,LINE_LAUNCH);
		
		final ILaunchConfiguration config = wc.doSave();

		final ILaunch launch = config.launch(ILaunchManager.RUN_MODE, null);
		IProcess[] processes = launch.getProcesses();
		// The console label and progress job are added only when exactly one process exists;
		// otherwise the launch is returned without them.
		if (processes.length == 1) {
			processes[0].setAttribute(IProcess.ATTR_PROCESS_LABEL, NLS.bind(Messages.Launcher_ConsoleName, elementName,device));
			// The job is scheduled after a 250 ms delay, and shouldRun skips it if the process has
			// already finished.
			new LaunchProgressJob(NLS.bind(Messages.Launcher_JobName, device),processes[0]).schedule(250);
		}
		return launch;
	}

	/**
	 * Strips the class resource path from the URL of LineRunner's class file to get the bundle
	 * root, then resolves it with FileLocator. For a jar root, e.g. "jar:file:/p/b.jar!/", getFile
	 * gives "file:/p/b.jar!/", the separator is cut, and the "file:" prefix removal yields the
	 * path "/p/b.jar".
	 */
	private static IRuntimeClasspathEntry getBundleClasspath(String pluginID) throws CoreException, IOException {
		Bundle bundle = LaunchingPlugin.getDefault().getBundle();
		
		String runnerResource = RUNNER_CLASS.replace('.', '/') + ".class"; //$NON-NLS-1$
		URL url = bundle.getEntry(runnerResource);
		// In development mode the class files may sit under the bundle's bin folder rather than at
		// its root.
		if (url == null && Platform.inDevelopmentMode()) {
			url = bundle.getEntry("bin/" + runnerResource); //$NON-NLS-1$
		}
		if (url == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching", Messages.Launcher_InternalErrorRunner));
		}
		if (url.getPath().endsWith(runnerResource)) { 
			String urlString = url.toString();
			url = new URL(urlString.substring(0, urlString.length() - runnerResource.length()));
		}
		URL resolvedURL = FileLocator.resolve(url);
		
		String resolvedURLString = resolvedURL.toString();
		if (resolvedURLString.endsWith(JAR_SEPARATOR)) {
			resolvedURLString = resolvedURL.getFile();
			resolvedURLString = resolvedURLString.substring(0, resolvedURLString.length() - JAR_SEPARATOR.length());
		}
		
		if (resolvedURLString.startsWith(FILE_SCHEME)) {
			return JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(resolvedURLString.substring(FILE_SCHEME.length())));
		}
		
		// A resolved URL that is not a file URL is converted with toFileURL to obtain a local path
		// for the bundle root.
		return JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(FileLocator.toFileURL(url).getFile()));

	}

	private static ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}
}

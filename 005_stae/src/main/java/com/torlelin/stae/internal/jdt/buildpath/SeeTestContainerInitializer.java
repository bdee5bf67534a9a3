package com.torlelin.stae.internal.jdt.buildpath;

import com.torlelin.stae.core.STCore;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class SeeTestContainerInitializer
		extends ClasspathContainerInitializer {

	/**
	 * Signals that the operation is not supported.
	 */
	private static final IStatus NOT_SUPPORTED = new Status(IStatus.ERROR,
	    "com.torlelin.stae.core", ATTRIBUTE_NOT_SUPPORTED,
	    "",
	    null);

	/**
	 * Status that can be used when the classpath container is read only.
	 */
	private static final IStatus READ_ONLY = new Status(IStatus.ERROR,
	    "com.torlelin.stae.core", ATTRIBUTE_READ_ONLY,
	    "",
	    null);

	@Override
  public void initialize(IPath containerPath, IJavaProject project)
	    throws CoreException {
		if (isValidContainerPath(containerPath)) {
			SeeTestContainer container = getNewContainer(containerPath);
			if (container != null) {
				JavaCore.setClasspathContainer(containerPath,
				    new IJavaProject[] { project },
				    new IClasspathContainer[] { container }, null);
			}
		}
	}

	@Override
  public IClasspathContainer getFailureContainer(IPath containerPath,
	    IJavaProject project) {
		return null;
	}

	/**
	 * Checks if the given container path is not <code>null</code> and of the
	 * following form:
	 *
	 * <ul>
	 * <li><code>name</code> -
	 * <code>com.torlelin.SEETEST_CONTAINER</code></li>
	 * </ul>
	 *
	 * @param path
	 *            the given container path
	 * @return whether the form is correct
	 */
	public static boolean isValidContainerPath(IPath path) {
		if (path != null && path.segmentCount() == 1
		    && "com.torlelin.SEETEST_CONTAINER".equals(path.segment(0))) {
			return true;
		}
		return false;
	}

	@Override
  public String getDescription(IPath containerPath, IJavaProject project) {
		return "SeeTest+Appium";
	}

	@Override
  public boolean canUpdateClasspathContainer(IPath containerPath,
	    IJavaProject project) {
		return true;
	}

	@Override
  public IStatus getAccessRulesStatus(IPath containerPath,
	    IJavaProject project) {
		return READ_ONLY;
	}

	@Override
  public IStatus getSourceAttachmentStatus(IPath containerPath,
	    IJavaProject project) {
		return READ_ONLY;
	}

	@Override
  public IStatus getAttributeStatus(IPath containerPath, IJavaProject project,
	    String attributeKey) {
		if (attributeKey.equals(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME)) {
			return Status.OK_STATUS;
		}
		return NOT_SUPPORTED;
	}

	/**
	 * Used to record errors only once.
	 */
	private static final AtomicBoolean errorLogged = new AtomicBoolean();
	private static final String JAVADOC_CLASSIFIER = "-javadoc";

	/**
	 * A jar entry.
	 */
	private static class JarEntry {
		File jar;
		File javadoc;

		IClasspathEntry newEntry() {
			if (javadoc == null)
				return JavaCore.newLibraryEntry(new Path(jar.getAbsolutePath()),
				    null, null);
			IClasspathAttribute attribute = JavaCore.newClasspathAttribute(
			    IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME,
			    "jar:" + javadoc.toURI().toString() + "!/");
			return JavaCore.newLibraryEntry(new Path(jar.getAbsolutePath()), null,
			    null, null,
			    new IClasspathAttribute[] { attribute }, false);
		}
	}

	/**
	 * Creates a {@link SeeTestContainer SeeTest} container holding the
	 * installed library jars.
	 *
	 * @param containerPath
	 *            the container path
	 * @return the new container, or <code>null</code> on failure
	 */
	private static SeeTestContainer getNewContainer(IPath containerPath) {
		// Ensure a copy of all needed dependencies exist
		File jarLocation = new File(STCore.getMobileDataFolder(), "lib");
		try {
			SeeTestJars.installTo(jarLocation);
		} catch (IOException e) {
			if (errorLogged.compareAndSet(false, true))
				STCore.log("Error unpacking dependencies", e);
			return null;
		}
		File[] jars = SeeTestJars.list(jarLocation);
		if (jars == null || jars.length == 0) {
			STCore.logErrorMessage("Error locating dependencies");
			return null;
		}
		// Map of jar names to jar entries
		Map<String, JarEntry> entries = new TreeMap<>();
		// Group jars so the javadocs are correctly aligned
		for (File jar : jars) {
			// Strip off .jar
			String name = jar.getName();
			assert name.endsWith(".jar");
			name = name.substring(0, name.length() - SeeTestJars.JAR_EXTENSION.length());
			if (name.endsWith(JAVADOC_CLASSIFIER)) {
				// Strip off -javadoc
				name = name.substring(0, name.length() - JAVADOC_CLASSIFIER.length());
				entries.computeIfAbsent(name, k -> new JarEntry()).javadoc = jar;
			} else {
				entries.computeIfAbsent(name, k -> new JarEntry()).jar = jar;
			}
		}
		// Create new container
		return new SeeTestContainer(containerPath,
		    entries.values().stream()
		        .filter(je -> je.jar != null)
		        .map(JarEntry::newEntry)
		        .toArray(IClasspathEntry[]::new));
	}
}

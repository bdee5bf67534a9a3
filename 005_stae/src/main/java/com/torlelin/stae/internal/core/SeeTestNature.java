/*
 * Adds a classpath container entry to a Java project when this nature is configured. The platform
 * stores the project through setProject before calling configure. configure reads the raw
 * classpath and stops if a container entry that SeeTestContainerInitializer accepts is already
 * present. Otherwise it inserts one directly after the last source folder and writes the classpath
 * back. deconfigure leaves the classpath as it is.
 */
package com.torlelin.stae.internal.core;

import com.torlelin.stae.internal.jdt.buildpath.SeeTestContainerInitializer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class SeeTestNature implements IProjectNature {

	private IProject project;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IProject getProject() {
		return project;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configure() throws CoreException {
		// Projects without the Java nature, and a nature with no project set, are left unchanged.
		if (project == null || !project.hasNature(JavaCore.NATURE_ID)) {
			return;
		}
		IJavaProject jproject = JavaCore.create(project);
		IClasspathEntry[] cpe = jproject.getRawClasspath();
		// See if container already exists?
		for (IClasspathEntry entry : cpe) {
			// Stopping here means a second configure call does not add a duplicate container.
			if ((entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER)
					&& (SeeTestContainerInitializer
							.isValidContainerPath(entry.getPath()))) {
				return;
			}
		}
		// find last source folder index
		int lastSrcIndex = -1;
		List<IClasspathEntry> newClasspath = new ArrayList<IClasspathEntry>();
		for (int i = 0; i < cpe.length; i++) {
			IClasspathEntry entry = cpe[i];
			newClasspath.add(entry);
			if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
				// Every entry is copied in order, so this index is the same in cpe and
				// newClasspath.
				lastSrcIndex = i;
			}
		}
		// If no source folders, then put after last entry
		if (lastSrcIndex == -1) {
			// With three entries and no source folder this becomes 2, so the container is appended
			// at index 3. An empty classpath gives -1, so the container is inserted at 0.
			lastSrcIndex = cpe.length - 1;
		}
		// With source folders at 0 and 2 out of four entries, the container lands at index 3, just
		// before the last entry.
		newClasspath.add(lastSrcIndex + 1, JavaCore
				.newContainerEntry(new Path("com.torlelin.SEETEST_CONTAINER")));
		jproject.setRawClasspath(
				newClasspath.toArray(new IClasspathEntry[newClasspath.size()]),
				null);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deconfigure() throws CoreException {
	}
}

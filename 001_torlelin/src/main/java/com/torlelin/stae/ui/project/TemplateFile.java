/*
 * Describes one file to create in a new project: its target name, which container receives it, how
 * its content is produced, and whether it should open in an editor afterwards. `FolderType.ROOT`
 * targets the project itself. `FolderType.JAVA` resolves a source folder through the Java
 * classpath and creates the `com/torlelin/auto` package folder under it. `getContents` calls the
 * supplier with the project configuration and reports a null result as an `IOException`.
 */
package com.torlelin.stae.ui.project;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.util.CoreUtility;

public class TemplateFile {
	final FolderType folderType;
	final String destination;
	final InputSupplier source;
	final boolean openEditor;

	enum FolderType {
		JAVA {
			@Override
			IContainer getContainer(IProject project) throws CoreException {
				// Takes the project's raw source entries, orders test-path entries first, then
				// uses the first entry's first container resource as the source folder. The
				// package folder is created there with force and local set. Returns null when the
				// project has no source entry.
				IJavaProject jproject = JavaCore.create(project);
				IClasspathEntry entry = Stream.of(jproject.getRawClasspath())
						.filter(cpe -> cpe.getEntryKind() == IClasspathEntry.CPE_SOURCE)
						.sorted(Comparator.comparingInt(FolderType::classpathEntrySortOrder))
						.findFirst().orElse(null);
				if (entry != null) {
					IContainer srcFolder = (IContainer) Stream.of(jproject.findPackageFragmentRoots(entry))
							.map(IJavaElement::getResource)
							.filter(r -> r instanceof IContainer)
							.findFirst()
							.orElse(null);
					IFolder folder = srcFolder.getFolder(new Path("com/torlelin/auto"));
					CoreUtility.createFolder(folder, true, true, null);
					return folder;
				} else {
					return null;
				}
			}
		},
		ROOT {
			@Override
			IContainer getContainer(IProject project) {
				return project;
			}
		};

		abstract IContainer getContainer(IProject project) throws CoreException;

		static int classpathEntrySortOrder(IClasspathEntry entry) {
			// The match is a case-sensitive substring test, so "/p/src/test/java" gets 0 and
			// "/p/src/main/java" gets 1. The sort is stable, so entries with equal keys keep their
			// classpath order.
			boolean isTest = entry.getPath().toString().contains("test");
			return isTest ? 0 : 1;
		}
	}

	public interface InputSupplier {
		/**
		 * Receives the configuration so suppliers such as `processOptions` can check enabled
		 * options. A null return means the content is unavailable.
		 */
		InputStream call(ProjectConfiguration configuration) throws IOException;
	}

	public TemplateFile(FolderType folderType, String destination, InputSupplier source) {
		this(folderType, destination, source, false);
	}

	public TemplateFile(FolderType folderType, String destination, InputSupplier source, boolean openEditor) {
		this.folderType = folderType;
		this.destination = destination;
		this.source = source;
		this.openEditor = openEditor;
	}

	@Override
	public String toString() {
		return destination;
	}

	/**
	 * Each call invokes the supplier again, returning a new stream that the caller must close.
	 */
	public InputStream getContents(ProjectConfiguration configuration) throws IOException {
		InputStream inputStream = source.call(configuration);
		if (inputStream == null) {
			throw new IOException("Error opening " + this);
		}
		return inputStream;
	}
}

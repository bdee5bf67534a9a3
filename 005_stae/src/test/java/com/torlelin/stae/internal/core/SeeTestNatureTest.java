/*
 * Tests the project nature and the library container it adds. A helper builds a Java project with
 * a src folder and the JRE container, then adds the nature if asked. One test checks where the
 * nature puts the container on the raw classpath. The other checks that resolving the container
 * fills the lib folder of the mobile data folder with jars and writes a version file matching the
 * bundle version.
 */
package com.torlelin.stae.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.stae.core.STCore;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class SeeTestNatureTest {

	/** A Java project with src and the JRE, and with the nature when asked. */
	static IJavaProject createProject(String name, boolean withNature) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project is deleted with its contents, so each test starts from a new
		// project.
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
		// The nature is set in a second description update, after the source and JRE entries
		// exist, so the classpath it works on already holds both.
		if (withNature) {
			description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID, STCore.NATURE_ID });
			project.setDescription(description, null);
		}
		return javaProject;
	}

	@Test
	void natureAddsTheContainerAfterTheSources() throws Exception {
		IJavaProject javaProject = createProject("natureTest", true);

		IClasspathEntry[] classpath = javaProject.getRawClasspath();
		// Three entries: src, the container, then the JRE; the container at index 1 shows it goes
		// right after the sources and before the JRE.
		assertEquals(3, classpath.length);
		assertEquals(IClasspathEntry.CPE_CONTAINER, classpath[1].getEntryKind());
		assertEquals(STCore.CONTAINER_ID, classpath[1].getPath().toString());
	}

	@Test
	void containerUnpacksTheArchiveJars() throws Exception {
		File lib = new File(STCore.getMobileDataFolder(), "lib");
		// Removing the version file first means the file read at the end must have been written
		// while the container was resolved in this test.
		new File(lib, "version.properties").delete();
		IJavaProject javaProject = createProject("containerTest", true);

		IClasspathContainer container = JavaCore.getClasspathContainer(new Path(STCore.CONTAINER_ID), javaProject);
		String[] jars = Arrays.stream(container.getClasspathEntries()).map(e -> e.getPath().lastSegment())
				.toArray(String[]::new);
		assertTrue(Arrays.asList(jars).contains("java-client-7.6.0.jar"), Arrays.toString(jars));
		assertTrue(Arrays.stream(jars).anyMatch(j -> j.startsWith("grid-client-")), Arrays.toString(jars));
		// The first entry names a jar that exists in lib, so the entries point at unpacked files.
		assertTrue(new File(lib, jars[0]).isFile());
		// findType finds the class only when the container's jars are on the project's resolved
		// classpath.
		assertNotNull(javaProject.findType("com.torlelin.appium.SeeTestClient"));
		Properties version = new Properties();
		try (FileInputStream in = new FileInputStream(new File(lib, "version.properties"))) {
			version.load(in);
		}
		// The written version must equal the bundle's own version.
		assertEquals(STCore.getBundle().getVersion().toString(), version.getProperty("version"));
	}
}

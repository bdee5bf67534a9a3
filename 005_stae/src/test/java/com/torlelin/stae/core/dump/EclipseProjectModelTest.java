/*
 * Tests the project-backed object repository. Objects added through the model become properties
 * files, named after their qualified name, in the project's repo folder. They can be read back by
 * name, renamed and deleted, and files changed directly on disk are picked up once the model is
 * refreshed. Each test gets an open project, created if absent and deleted with its contents
 * afterwards.
 */
package com.torlelin.stae.core.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.cloud.v2.repo.ObjChange;
import com.torlelin.cloud.v2.repo.Page;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The object repository of a workspace project, as the Repository view and the Dump properties view use it. */
@Tag("workbench")
class EclipseProjectModelTest {

	private IProject project;

	@BeforeEach
	void createProject() throws CoreException {
		// An existing project is reused, so a project left from an earlier run does not stop
		// creation; it is opened either way.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("repoModelTest");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
	}

	@AfterEach
	void deleteProject() throws CoreException {
		project.delete(true, true, null);
	}

	/**
	 * Properties of one native button on the Login page, located by id; the json holds node name,
	 * id and bounds, and width 3 is read back below as an Integer.
	 */
	private static Properties element(String id) {
		Properties properties = new Properties();
		properties.setProperty("json", "{\"nodeName\":\"Button\",\"id\":\"" + id + "\",\"x\":1,\"y\":2,\"width\":3,\"height\":4}");
		properties.setProperty("page", "Login");
		properties.setProperty("context", "NATIVE");
		properties.setProperty("by", "id");
		properties.setProperty("expression", id);
		return properties;
	}

	@Test
	void addedObjectIsStoredInRepoFolderAndReadBack() throws Exception {
		// The qualified name sets the file name, here repo/Login.ok.obj.
		Obj added = new EclipseProjectModel(project).addObjFile("Login.ok", element("ok"));

		assertEquals("Login.ok", added.getQualifiedName());
		assertTrue(project.getFile("repo/Login.ok.obj").exists());
		try (InputStream in = project.getFile("repo/Login.ok.obj").getContents()) {
			Properties stored = new Properties();
			stored.load(in);
			assertEquals("id", stored.getProperty("by"));
		}
		// A new model reads the object from the file, so the checks cover what was stored on disk
		// rather than the instance in memory.
		Obj read = new EclipseProjectModel(project).getObjByName("Login.ok");
		assertEquals("//*[@id='ok']", read.toXpath());
		assertEquals("ok", read.getJson().getString("id"));
		assertEquals(Integer.valueOf(3), read.getJson().getWidth());
	}

	@Test
	void renamingMovesTheFile() throws Exception {
		EclipseProjectModel model = new EclipseProjectModel(project);
		Obj ok = model.addObjFile("Login.ok", element("ok"));

		ObjChange change = new ObjChange();
		change.qName = "Home.okButton";
		change.by = "xpath";
		change.expression = "//*[@id='ok' and @nodeName='Button']";
		// One change both moves the object to another page under a new name and switches the
		// locator to XPath, while the json stays as it was.
		Obj renamed = ok.updateObj(change);

		assertFalse(project.getFile("repo/Login.ok.obj").exists());
		assertTrue(project.getFile("repo/Home.okButton.obj").exists());
		// Only the new page is listed, so the old page vanishes once its last object has moved.
		assertEquals("Home", Arrays.stream(model.getPages()).map(Page::getName).collect(Collectors.joining(",")));
		assertEquals(change.expression, new EclipseProjectModel(project).getObjByName("Home.okButton").toXpath());
		assertEquals("ok", renamed.getJson().getString("id"));

		renamed.delete();
		assertFalse(project.getFile("repo/Home.okButton.obj").exists());
		// Deleting the last object leaves the model with no pages at all.
		assertEquals(0, model.getPages().length);
	}

	@Test
	void refreshReadsFilesChangedOutsideTheWorkspace() throws Exception {
		EclipseProjectModel model = new EclipseProjectModel(project);
		model.addObjFile("Login.ok", element("ok"));
		assertNull(model.getObjByName("Login.cancel"));

		// Writes the file with java.nio straight to disk, past the workspace, so the resource is
		// out of sync until the refresh.
		try (OutputStream out = Files.newOutputStream(
				project.getFolder("repo").getLocation().append("Login.cancel.obj").toFile().toPath())) {
			element("cancel").store(out, null);
		}
		// refresh brings the file written outside into the model and syncs the workspace resource,
		// as both checks below show.
		model.refresh();

		assertNotNull(model.getObjByName("Login.cancel"));
		assertTrue(project.getFile("repo/Login.cancel.obj").isSynchronized(IResource.DEPTH_ZERO));
	}
}

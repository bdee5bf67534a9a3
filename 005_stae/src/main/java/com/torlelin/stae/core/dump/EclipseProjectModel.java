/*
 * Stores a project model as properties files in a "repo" folder of an Eclipse project. Each file
 * operation of the base class is mapped onto workspace resource calls. Reads load a file's
 * contents into Properties, and writes serialize the Properties to bytes, then replace the file or
 * create it. Every workspace call runs through perform, which turns CoreException into IOException
 * so callers see only IOExceptions. Object files are recognized by their ".obj" suffix.
 */
package com.torlelin.stae.core.dump;

import com.torlelin.cloud.v2.repo.ProjectModel;
import com.torlelin.stae.core.STCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiConsumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Project model implementation that uses eclipse resource hierarchy as a backend.
 * 
 */
public class EclipseProjectModel extends ProjectModel<IFile> {

	private final IProject project;

	public EclipseProjectModel(IProject project) {
		this.project = Objects.requireNonNull(project);
	}

	private IFolder getRepoFolder() {
		return project.getFolder("repo"); //$NON-NLS-1$
	}

	/**
	 * The folder is created only when it is missing, and the force flag is set.
	 */
	protected void createRepoFolder() throws IOException {
		final IFolder repoFolder = getRepoFolder();
		if (!repoFolder.exists()) {
			perform(() -> repoFolder.create(IResource.NONE, true, null));
		}
	}

	protected void logError(String message, Throwable throwable) {
		STCore.log(message, throwable);
	}

	@Override
	public void refresh() {
		// The base refresh runs first; then the workspace rescans the repo folder so changes made
		// on disk become visible. A failure is logged only if the folder exists, so a missing repo
		// folder is skipped silently.
		super.refresh();
		IFolder folder = getRepoFolder();
		try {
			folder.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			if (folder.exists()) {
				STCore.log("Error refreshing " + folder.getFullPath(), e); //$NON-NLS-1$				
			}
		}
	}
	
	@Override
	protected IFile getFile(String name) {
		return getRepoFolder().getFile(name);
	}

	public boolean containsObj(String objName) {
		// The suffix is appended here, so containsObj("login") checks for repo/login.obj.
		return getRepoFolder().exists(new Path(objName + ".obj")); //$NON-NLS-1$
	}

	@Override
	protected boolean exists(IFile file) {
		return file.exists();
	}

	@Override
	protected void loadFile(IFile file, Properties properties) throws IOException {
		perform(() -> {
			try(InputStream in  = file.getContents()) {
				properties.load(in);
			}
		});
	}

	@Override
	protected void updateFile(IFile file, Properties properties) throws IOException {
		perform(() -> {
			if (file.exists()) {
				file.setContents(inputStream(properties), IResource.NONE, null);
			} else {
				file.create(inputStream(properties), IResource.NONE, null);		
			}
		});
	}
	
	/**
	 * Everything is serialized in memory, and any IOException from store is swallowed. With a null
	 * comment, only the timestamp line precedes the entries.
	 */
	private static InputStream inputStream(Properties properties) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			properties.store(out, null);
		} catch (IOException e) {}
		return new ByteArrayInputStream(out.toByteArray()); 		
	}

	@Override
	protected void deleteFile(IFile file) throws IOException {
		perform(() -> file.delete(true, null));
	}

	@Override
	protected void moveFile(IFile file, String newName) throws IOException {
		// A relative path is resolved against the file's parent, so this renames the file inside
		// the repo folder.
		perform(() -> file.move(new Path(newName), true, null));
	}

	private void perform(Operation operation) throws IOException {
		try {
			operation.perform();
		} catch (CoreException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Only direct children of the repo folder are visited, not subfolders. The consumer receives
	 * each ".obj" file with its full name, suffix included; a missing folder visits nothing.
	 */
	protected void forEachRepoFile(BiConsumer<IFile, String> consumer) throws IOException {
		perform(() -> {
			IFolder repoFolder = getRepoFolder();

			if (repoFolder.exists()) {
				for (IResource r : repoFolder.members()) {
					IFile file;
					if (r instanceof IFile) {
						file = (IFile)r;
						String name = file.getName();
						if (name.endsWith(".obj")) //$NON-NLS-1$
							consumer.accept(file, name);							
					}
				}
			}
		});
	}

	/**
	 * Lets the lambdas throw both IOException and CoreException, so perform can convert the
	 * latter.
	 */
	private interface Operation {
		
		void perform() throws IOException, CoreException;
		
	}
	
}

/*
 * Wraps a file on disk as a read-only storage editor input, so an editor can open a file that is
 * not a workspace resource. The outer object supplies the display name, tool tip and image. Each
 * call to getStorage hands out a new inner Storage that reads the file and name fields of the
 * enclosing instance. exists returns false and getPersistable returns null, so the workbench gets
 * no persistable element for this input.
 */
package com.torlelin.stae.editors;

import com.torlelin.stae.internal.STImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class DumpEditorInput extends PlatformObject implements IStorageEditorInput {
	
	/**
	 * Being an inner class, it shares the enclosing input's file and name, so the storage and the
	 * input always report the same name.
	 */
	private class Storage extends PlatformObject implements IStorage {

		@Override
		public boolean isReadOnly() {
			return true;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public IPath getFullPath() {
			// No workspace path is given; the contents come only from the java.io.File.
			return null;
		}

		@Override
		public InputStream getContents() throws CoreException {

			try {
				// Opens a new stream on each call, and the caller owns it and must close it.
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// A missing or unreadable file is reported as a CoreException with error status
				// rather than as the checked IO exception.
				throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.ui", "File does not exist", e));
			}
		}
	}

	/**
	 * Package-private, unlike the other fields, so code in this package can read the backing file.
	 */
	final File file;
	private final String name;
	private final String toolTipText;

	public DumpEditorInput(File file, String name, String toolTipText) {
		this.file = file;
		this.name = name;
		this.toolTipText = toolTipText;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return STImage.DUMP_OBJ.getDescriptor();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return toolTipText;
	}

	@Override
	public IStorage getStorage() throws CoreException {
		return new Storage();
	}

}

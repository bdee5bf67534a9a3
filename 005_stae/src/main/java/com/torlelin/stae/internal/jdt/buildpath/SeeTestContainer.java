/*
 * Keeps the path and entry array given at construction and reports them, with a fixed description,
 * as an application-kind classpath container; the array is returned as passed, not copied.
 */
package com.torlelin.stae.internal.jdt.buildpath;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * The SeeTest+Appium library container: the jars installed in the mobile data folder.
 */
public class SeeTestContainer implements IClasspathContainer {

	private final IPath path;
	private final IClasspathEntry[] entries;

	public SeeTestContainer(IPath path, IClasspathEntry[] entries) {
		this.path = path;
		this.entries = entries;
	}

	@Override
	public IClasspathEntry[] getClasspathEntries() {
		return entries;
	}

	@Override
	public String getDescription() {
		return "SeeTest+Appium";
	}

	@Override
	public int getKind() {
		return K_APPLICATION;
	}

	@Override
	public IPath getPath() {
		return path;
	}
}

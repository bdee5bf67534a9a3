/*
 * Editor input that carries one test development file and takes its name and its tool tip from
 * that file's test name.
 */
package com.torlelin.stae.editors;

import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class TestEditorInput implements IEditorInput {

	final TestDevelopmentFile testDevelopmentFile;

	public TestEditorInput(TestDevelopmentFile testDevelopmentFile) {
		this.testDevelopmentFile = testDevelopmentFile;
	}

	@Override
	public boolean exists() {
		// The input counts as existing only when a file was given.
		if (testDevelopmentFile != null)
			return true;
		else
			return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		// Requires a non-null file; built with null, this throws NullPointerException, and so does
		// the tool tip.
		return testDevelopmentFile.getTestName();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	/**
	 * Offers no adapters, so every request gets null.
	 */
	@Override
	public Class getAdapter(Class adapter) {
		return null;
	}

	public TestDevelopmentFile getTestDevelopmentFile() {
		return testDevelopmentFile;
	}
}

/*
 * Base class for views that show data from a TestEditor. setEditor stores the editor, caches its
 * TestDevelopmentFile (null when the editor is null) and then calls the subclass's updateInput, so
 * getInput already holds the new file when updateInput runs.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.stae.editors.TestEditor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public abstract class TestDataViewPart extends ViewPart {

	private TestEditor editor = null;
	/**
	 * Set by subclasses through setParent.
	 */
	private Composite parent = null;
	private TestDevelopmentFile input = null;

	/**
	 * Constructor
	 */
	public TestDataViewPart() {
		;
	}

	protected TestDevelopmentFile getInput() {
		return input;
	}

	/**
	 * Actively binds the view to an editor instance.
	 */
	public void setEditor(TestEditor editor){
		this.editor = editor;
		input = editor == null ? null : editor.getTestDevelopmentFile();
		updateInput();
	}
	
	/**
	 * Called when the editor is set.
	 */
	public abstract void updateInput();

	protected Composite getParent() {
		return parent;
	}

	protected TestEditor getEditor() {
		return editor;
	}
	
	/**
	 * Sets the parent.
	 */
	protected void setParent(Composite parent){
		this.parent = parent;
	}
}

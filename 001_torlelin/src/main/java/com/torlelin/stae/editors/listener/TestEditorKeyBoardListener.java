package com.torlelin.stae.editors.listener;

import com.torlelin.stae.editors.operation.TestDevelopmentFileEditOperations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

public class TestEditorKeyBoardListener implements KeyListener {

	private TestDevelopmentFileEditOperations testEditorEditActionLogic;

	public TestEditorKeyBoardListener(TestDevelopmentFileEditOperations testEditorEditActionLogic) {
		this.testEditorEditActionLogic = testEditorEditActionLogic;
	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.DEL) {
			testEditorEditActionLogic.deleteSelectedCommands();
		}

		if ((e.stateMask & SWT.CONTROL) == SWT.CONTROL || (e.stateMask & SWT.COMMAND) == SWT.COMMAND) {
			switch (e.keyCode) {
			case 'z':
				testEditorEditActionLogic.undo();
				break;
			case 'y':
				testEditorEditActionLogic.redo();
				break;
			case 'x':
				testEditorEditActionLogic.cutSelectedCommands();
				break;
			case 'c':
				testEditorEditActionLogic.copySelectedCommands();
				break;
			case 'v':
				testEditorEditActionLogic.pasteCopiedCommands();
				break;
			}
		}
	}

}

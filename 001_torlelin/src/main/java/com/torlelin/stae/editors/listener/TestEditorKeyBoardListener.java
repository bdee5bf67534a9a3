/*
 * Maps key presses in the test editor to edit operations. Delete removes the selected commands,
 * and Ctrl or Command held with z, y, x, c or v triggers undo, redo, cut, copy or paste.
 */
package com.torlelin.stae.editors.listener;

import com.torlelin.stae.editors.operation.TestDevelopmentFileEditOperations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

public class TestEditorKeyBoardListener implements KeyListener {

	private TestDevelopmentFileEditOperations editOperations;

	public TestEditorKeyBoardListener(TestDevelopmentFileEditOperations editOperations) {
		this.editOperations = editOperations;
	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Checked apart from the shortcut switch, so Delete acts whatever modifiers are held.
		if (e.keyCode == SWT.DEL) {
			editOperations.deleteSelectedCommands();
		}

		if ((e.stateMask & SWT.CONTROL) == SWT.CONTROL || (e.stateMask & SWT.COMMAND) == SWT.COMMAND) {
			// SWT reports letter keys by their lowercase character, so Shift does not change the
			// match, e.g. Ctrl+Shift+Z still undoes.
			switch (e.keyCode) {
			case 'z':
				editOperations.undo();
				break;
			case 'y':
				editOperations.redo();
				break;
			case 'x':
				editOperations.cutSelectedCommands();
				break;
			case 'c':
				editOperations.copySelectedCommands();
				break;
			case 'v':
				editOperations.pasteCopiedCommands();
				break;
			}
		}
	}

}

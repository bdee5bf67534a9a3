/*
 * Inserts copied recorded commands just after the current selection of a test development file as
 * an undoable edit. On execute it saves the insertion point and clones of the copies, then adds
 * them, and undo removes those same clones.
 */
package com.torlelin.stae.editors.operation;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.commands.operations.IUndoContext;

class TestEditorPasteCommandsOperation extends TestEditorUndoableOperation<Object> {

	private final List<RecordedCommand> selection;

	public TestEditorPasteCommandsOperation(IUndoContext context,
			TestDevelopmentFile testDevelopmentFile,
			List<RecordedCommand> selection, Supplier<Void> refresh,
			List<RecordedCommand> copiedCommands) {
		// The copied commands become the base's commandsSelection, while the selected commands are
		// kept only to find where to insert.
		super(context, testDevelopmentFile, copiedCommands, refresh, null);
		this.selection = selection;
	}

	@Override
	public void undoOperation() {
		testDevelopmentFile.removeAll(commandsSelection);
	}

	@Override
	void saveOperationInfo() {
		// The insertion point is one past the last selected command; for example, a last selected
		// index of 4 gives doInfo 5, which is stored boxed as an Integer.
		doInfo = testDevelopmentFile
				.getLastIndexOfSelectedCommands(selection) + 1;
		// Cloning here, not in the constructor, makes each execute insert its own clones, and undo
		// and redo keep working on those same instances.
		commandsSelection = commandsSelection == null ? Collections.<RecordedCommand>emptyList()
				: commandsSelection.stream().map(command -> command.clone())
						.collect(Collectors.toList());
	}

	@Override
	void performOperation(Object doData) {
		testDevelopmentFile.addCommands((Integer) doData,
				commandsSelection);
	}
}

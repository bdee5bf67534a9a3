/*
 * Removes the selected commands from the file and puts them back at their former positions on
 * undo. saveOperationInfo records each selected command with its index in the file, and it must
 * run before performOperation removes them all at once, because afterwards those indexes can no
 * longer be read.
 */
package com.torlelin.stae.editors.operation;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.commands.operations.IUndoContext;

class TestEditorDeleteCommandsOperation extends TestEditorUndoableOperation<Object> {

    List<TestEditorUndoableOperation.IndexedCommand> indexedSelectionCommands = new ArrayList<>();

    public TestEditorDeleteCommandsOperation(IUndoContext context, TestDevelopmentFile testDevelopmentFile, List<RecordedCommand> commandSelection,
                                             Supplier<Void> refresh) {
        super(context, testDevelopmentFile, commandSelection, refresh, null);
    }

    @Override
    void undoOperation() {
        // Example: commands removed from indexes 1 and 3 are re-inserted at 1 first, which shifts
        // the rest back so that inserting at 3 lands the second one in its old slot.
        for (TestEditorUndoableOperation.IndexedCommand command : indexedSelectionCommands) {
            testDevelopmentFile.addCommand(command.index, command.command);
        }
    }

    @Override
    void saveOperationInfo() {
        List<RecordedCommand> testFileCommands = testDevelopmentFile.getCommandsList();
        // indexOf finds the first equal entry, and a selected command not in the file gets index
        // -1.
        for (RecordedCommand command : commandsSelection)
            indexedSelectionCommands.add(new TestEditorUndoableOperation.IndexedCommand(command, testFileCommands.indexOf(command)));
        // ascending order so re-inserting on undo restores the original positions
        indexedSelectionCommands.sort((indexedCommand1, indexedCommand2) -> indexedCommand1.index - indexedCommand2.index);
    }

    @Override
    void performOperation(Object additionalInfo) {
        // Removes the selection as a group; the positions needed for undo were saved beforehand.
        testDevelopmentFile.removeAll(commandsSelection);
    }
}

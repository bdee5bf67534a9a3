/*
 * Inserts a clone of each selected command right after its original and removes those clones on
 * undo. saveOperationInfo computes each clone's target index, and performOperation inserts the
 * clones in that order, so each index accounts for the clones inserted before it.
 */
package com.torlelin.stae.editors.operation;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.commands.operations.IUndoContext;

class TestEditorDuplicateCommandsOperation extends TestEditorUndoableOperation<Object> {

    List<TestEditorUndoableOperation.IndexedCommand> indexedCommands = new ArrayList<>();

    public TestEditorDuplicateCommandsOperation(IUndoContext context, TestDevelopmentFile testDevelopmentFile, List<RecordedCommand> commandSelection,
                                                Supplier<Void> refresh) {
        super(context, testDevelopmentFile, commandSelection, refresh, null);
    }

    @Override
    void saveOperationInfo() {
        List<RecordedCommand> commandsList = testDevelopmentFile.getCommandsList();
        // Reassigned, so each call replaces any clones from an earlier call instead of adding to
        // them.
        indexedCommands = new ArrayList<>();
        // The delta grows by one per command because each earlier clone pushes later originals
        // down one place. Example: selected indexes 2 and 5 give positions 3 and 7; after
        // inserting at 3 the original from 5 sits at 6, so its clone lands right after it at 7.
        // This holds when the selection is in file order.
        int commandIndexDelta = 1;
        for (RecordedCommand command : commandsSelection) {
            int loc = commandsList.indexOf(command) + commandIndexDelta;
            // Clones are made once here, so every run of performOperation inserts the same objects
            // that undoOperation removes.
            indexedCommands.add(new TestEditorUndoableOperation.IndexedCommand(command.clone(), loc));
            commandIndexDelta++;
        }
    }

    @Override
    void performOperation(Object additionalInformation) {
        if (indexedCommands != null) {
            for (TestEditorUndoableOperation.IndexedCommand command : indexedCommands)
                testDevelopmentFile.addCommand(command.index, command.command);
        }
    }

    @Override
    public void undoOperation() {
        // Removal goes by the clone objects rather than by position, so the originals stay in
        // place.
        testDevelopmentFile.removeAll(indexedCommands.stream().map(command -> command.command).collect(Collectors.toList()));
    }
}

/*
 * Moves the selected commands up or down through the file's own move routine, with the direction
 * kept as the do info. Undo calls the same move on the same selection with the direction flipped.
 */
package com.torlelin.stae.editors.operation;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.commands.operations.IUndoContext;

class TestEditorMoveCommandsOperation extends TestEditorUndoableOperation<Boolean> {

    public TestEditorMoveCommandsOperation(IUndoContext context, TestDevelopmentFile testDevelopmentFile, List<RecordedCommand> commandsSelection, Supplier<Void> refresh, boolean isUp) {
        super(context, testDevelopmentFile, commandsSelection, refresh, isUp);
    }

    @Override
    void undoOperation() {
        // A move up is undone by moving the same commands down, and a move down by moving them up.
        performOperation(!doInfo);
    }

    @Override
    void performOperation(Boolean isUp) {
        testDevelopmentFile.moveCommands(commandsSelection, isUp);
    }

    /**
     * Nothing is recorded, since the selection and direction held since construction serve both
     * perform and undo.
     */
    @Override
    void saveOperationInfo() {
        // no info to save
    }

}

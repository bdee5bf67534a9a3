/*
 * Inserts one new command, made by the command factory from a supported command type, right after
 * the last selected command, and removes it on undo. saveOperationInfo must run before
 * performOperation, because it creates the command and fixes the index that performOperation uses.
 * Every run of performOperation then inserts that same command object at that same index, and undo
 * removes that object.
 */
package com.torlelin.stae.editors.operation;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.RecordedCommandFactory;
import com.torlelin.cloud.v2.recorder.SupportedCommands;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.commands.operations.IUndoContext;

class TestEditorAddCommandOperation extends TestEditorUndoableOperation<Object> {

    SupportedCommands supportedCommand;
    RecordedCommand command;
    int newCommandIndex;

    public TestEditorAddCommandOperation(IUndoContext context, TestDevelopmentFile testDevelopmentFile, List<RecordedCommand> commandSelection,
                                         Supplier<Void> refresh, SupportedCommands supportedCommand) {
        super(context, testDevelopmentFile, commandSelection, refresh, null);
        this.supportedCommand = supportedCommand;
    }

    @Override
    public void undoOperation() {
        testDevelopmentFile.remove(command);
    }

    @Override
    void performOperation(Object additionalInfo) {
        testDevelopmentFile.addCommand(newCommandIndex, command);
    }

    @Override
    void saveOperationInfo() {
        command = RecordedCommandFactory.getInstance().get(supportedCommand);
        // One past the last selected command, e.g. a selection ending at index 3 inserts the new
        // command at index 4.
        newCommandIndex = testDevelopmentFile.getLastIndexOfSelectedCommands(commandsSelection) + 1;
    }

    @Override
    public boolean shouldExecute() {
        // With no command type there is nothing to create, so the operation is skipped.
        if (supportedCommand != null)
            return true;
        else
            return false;
    }

}

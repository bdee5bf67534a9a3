/*
 * Changes one value on a recorded command and restores the old value on undo. The constructor
 * decides the target. A map entry as data means the element handle of the first selected command,
 * and a command argument means that argument's value. Any other data yields an action that does
 * nothing. The old value is captured at construction and the new value is the do info, so perform
 * and undo run the same update action with different values.
 */
package com.torlelin.stae.editors.operation;

import com.torlelin.cloud.v2.recorder.RecordedCommand;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.core.commands.operations.IUndoContext;

class TestEditorCommandPropertyChangeOperation extends TestEditorUndoableOperation<Object> {

    RecordedCommand.RecordedElement recordedElement;
    Object previousValue;
    Consumer<Object> updateAction;

    public TestEditorCommandPropertyChangeOperation(IUndoContext context, List<RecordedCommand> commandSelection, Supplier<Void> refresh, Object data, Object newValue) {
        // No file or selection is passed up, since all target state lives in the update action.
        super(context, null, null, refresh, newValue);
        // Only the data's type is checked and the entry's contents are never read. With an empty
        // selection the map-entry case falls through to the later branches.
        if (data instanceof Map.Entry<?, ?> && commandSelection.size() > 0) {
            RecordedCommand command = commandSelection.get(0);
            recordedElement = command.getRecordedElement();
            previousValue = recordedElement.getElementHandle();
            updateAction = (value) -> {
                // The cast requires string handle values; any other type throws ClassCastException
                // when the action runs.
                recordedElement.setElementHandle((String) value);
            };
        } else if (data instanceof RecordedCommand.RecordedCommandArgument) {
            previousValue = ((RecordedCommand.RecordedCommandArgument) data).getValue();
            RecordedCommand.RecordedCommandArgument argument = (RecordedCommand.RecordedCommandArgument) data;
            updateAction = (value) -> {
                argument.setValue(value);
            };
            recordedElement = null;
        } else {
            previousValue = null;
            updateAction = (value) -> {
            };
            recordedElement = null;
        }
    }

    @Override
    public void undoOperation() {
        // Undo is a perform with the value captured at construction.
        performOperation(previousValue);
    }

    @Override
    void performOperation(Object value) {
        updateAction.accept(value);
    }

    @Override
    void saveOperationInfo() {
        // no need to do anything
    }

    @Override
    public boolean shouldExecute() {

        // Skips the operation when the new value equals the old one, e.g. setting an argument from
        // 5 to 5. In the do-nothing branch the old value is null, so there only a null new value
        // is skipped.
        if (Objects.equals(previousValue, doInfo)) {
            return false;
        } else {
            return true;
        }
    }
}

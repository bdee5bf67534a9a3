/*
 * Gives the test editor its edit commands over one test development file, turning each change into
 * an undoable operation run through the platform operation history under this instance's own undo
 * context. The selection and the view refresh come in as suppliers, so each operation reads the
 * selection current when it is built. Undo and redo act only on this context, leaving other
 * editors' operations in the shared history alone. One flag switches all edits, copy, undo and
 * redo off. The copy buffer is static, so commands copied in one editor can be pasted into
 * another.
 */
package com.torlelin.stae.editors.operation;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.SupportedCommands;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.stae.STPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.NullProgressMonitor;

public class TestDevelopmentFileEditOperations {

    private final TestDevelopmentFile testDevelopmentFile;
    /**
     * The history is shared platform-wide; fContext groups this editor's operations inside it.
     */
    IOperationHistory history = OperationHistoryFactory.getOperationHistory();
    IUndoContext fContext = new UndoContext();
    private boolean isEditOperationsEnabled = true;
    /**
     * One buffer for all instances, holding references to the selected command objects themselves.
     */
    private static final List<RecordedCommand> copiedCommands = new ArrayList<>();
    Supplier<List<RecordedCommand>> selectedCommands;
    Supplier<Void> refresh;

    public TestDevelopmentFileEditOperations(TestDevelopmentFile testDevelopmentFile, Supplier<List<RecordedCommand>> selectedCommands, Supplier<Void> refresh) {
        this.testDevelopmentFile = testDevelopmentFile;
        this.selectedCommands = selectedCommands;
        this.refresh = refresh;
    }

    public void deleteSelectedCommands() {
        addCommandsOperationToHistory(new TestEditorDeleteCommandsOperation(fContext, testDevelopmentFile, this.selectedCommands.get(), this.refresh));
    }

    /**
     * Copy runs first so the buffer is filled from the selection before the delete operation
     * removes those commands and refreshes the view.
     */
    public void cutSelectedCommands() {
        copySelectedCommands();
        deleteSelectedCommands();
    }

    List<RecordedCommand> getCopiedCommands() {
        return copiedCommands;
    }

    public void copySelectedCommands() {
        if (!isEditOperationsEnabled)
            return;
        List<RecordedCommand> selectedCommands = this.selectedCommands.get();
        // A null or empty selection leaves the earlier buffer intact, so a copy with nothing
        // selected does not wipe what was copied before.
        if (selectedCommands != null && !selectedCommands.isEmpty()) {
            copiedCommands.clear();
            copiedCommands.addAll(selectedCommands);
        }
    }

    public void pasteCopiedCommands() {
        // The paste operation receives the shared buffer list itself rather than a snapshot of it.
        addCommandsOperationToHistory(new TestEditorPasteCommandsOperation(fContext, testDevelopmentFile, this.selectedCommands.get(), this.refresh, getCopiedCommands()));
    }

    public void addNewCommand(SupportedCommands command) {
        if (command != null)
            addCommandsOperationToHistory(new TestEditorAddCommandOperation(fContext, testDevelopmentFile, this.selectedCommands.get(), this.refresh, command));
    }

    public void updateProperty(Object data, Object value, boolean isKey) {
        // Builds the change from the data object and the current selection; the new value becomes
        // the operation's do info.
        addCommandsOperationToHistory(new TestEditorCommandPropertyChangeOperation(fContext, this.selectedCommands.get(), this.refresh, data, value));
    }

    public void moveCommands(boolean isUp) {
        addCommandsOperationToHistory(new TestEditorMoveCommandsOperation(fContext, testDevelopmentFile, this.selectedCommands.get(), this.refresh, isUp));

    }

    public void duplicateCommands() {
        addCommandsOperationToHistory(new TestEditorDuplicateCommandsOperation(fContext, testDevelopmentFile, this.selectedCommands.get(), this.refresh));
    }

    public void undo() {
        if (!isEditOperationsEnabled)
            return;
        try {
            // No monitor or info is passed, and a failed undo is logged instead of being thrown
            // back to the key handler.
            history.undo(fContext, null, null);
        } catch (ExecutionException e) {
            STPlugin.log("Failed to Undo", e);
        }
    }

    public void redo() {
        if (!isEditOperationsEnabled) return;
        try {
            history.redo(fContext, null, null);
        } catch (ExecutionException e) {
            STPlugin.log("Failed to Redo", e);
        }
    }

    void addCommandsOperationToHistory(TestEditorUndoableOperation<?> operation) {
        // An operation that reports nothing to do, such as a property set to its current value,
        // never reaches the history, so it leaves no empty undo step.
        if (!isEditOperationsEnabled || !operation.shouldExecute())
            return;
        try {
            // execute runs the operation and, if it succeeds, records it for undo under its
            // context; a failure is only printed.
            history.execute(operation, new NullProgressMonitor(), null);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * When disabled, delete, paste and the other edits still build their operations but stop
     * before execution.
     */
    public void enableEditOperations(boolean isEnabled) {
        this.isEditOperationsEnabled = isEnabled;
    }

}

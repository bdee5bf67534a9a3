/*
 * Base for undoable edits to a test development file's command list, run through the Eclipse
 * operation framework. execute calls saveOperationInfo, then performOperation with doInfo, then
 * the refresh callback. redo repeats only performOperation with the doInfo saved earlier, and undo
 * calls undoOperation and then refresh. Subclasses share the file, the copied command list and
 * doInfo, which holds whatever performOperation needs.
 */
package com.torlelin.stae.editors.operation;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationStatus;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class TestEditorUndoableOperation<T> implements IUndoableOperation {

	/**
	 * Pairs a command with its position in a list.
	 */
	public static class IndexedCommand {

		final RecordedCommand command;
		final int index;

		public IndexedCommand(RecordedCommand command, int listIndex) {
			this.command = command;
			this.index = listIndex;
		}
	}

	/**
	 * Contexts are kept in a list for membership tests and mirrored in an array, rebuilt on each
	 * add or remove, so getContexts can hand that array out directly.
	 */
	final ArrayList<IUndoContext> operationContext = new ArrayList<>();
	T doInfo;
	IUndoContext[] operationContextArray;
	TestDevelopmentFile testDevelopmentFile;
	List<RecordedCommand> commandsSelection;
	Supplier<Void> refresh;

	public TestEditorUndoableOperation(IUndoContext context, TestDevelopmentFile testDevelopmentFile,
			List<RecordedCommand> selection, Supplier<Void> refresh, T doInfo) {
		this.doInfo = doInfo;
		this.testDevelopmentFile = testDevelopmentFile;
		// Copies the caller's list into a new list, so later changes to it don't alter this
		// operation; null becomes an empty list.
		this.commandsSelection = selection == null ? Collections.<RecordedCommand>emptyList()
				: selection.stream().collect(Collectors.toList());
		this.refresh = refresh;
		addContext(context);
	}

	abstract void undoOperation() throws ExecutionException;
	abstract void saveOperationInfo();
	abstract void performOperation(T info);

	public boolean shouldExecute() {
		// Lets callers skip running an operation that has no commands to act on.
		if (commandsSelection == null || commandsSelection.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public void addContext(IUndoContext context) {
		if (context != null) {
			this.operationContext.add(context);
			this.operationContextArray = operationContext.toArray(new IUndoContext[operationContext.size()]);
		}
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean canRedo() {
		return true;
	}

	@Override
	public boolean canUndo() {
		return true;
	}

	@Override
	public void dispose() {

	}

	@Override
	public IUndoContext[] getContexts() {
		return this.operationContextArray;
	}

	@Override
	public String getLabel() {
		return "Test list edit operation";
	}

	@Override
	public boolean hasContext(IUndoContext context) {
		return operationContext.contains(context);
	}

	@Override
	public void removeContext(IUndoContext context) {
		operationContext.remove(context);
		this.operationContextArray = operationContext.toArray(new IUndoContext[operationContext.size()]);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Saving comes first so performOperation receives the information computed for this run.
		saveOperationInfo();
		performOperation(doInfo);
		// The callback's return value is ignored; it is called only for its effect.
		refresh.get();
		return OperationStatus.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Not saving again keeps redo acting on the same values and commands that undo reversed.
		performOperation(doInfo);
		refresh.get();
		return OperationStatus.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		undoOperation();
		refresh.get();
		return OperationStatus.OK_STATUS;
	}

}

/*
 * Checks the test editor. One test edits a test file's commands through the editor's edit
 * operations, then saves and reopens it; the order and an edited argument must survive. The other
 * opens an unreadable file, then saves into a deleted folder, and expects an error text and an
 * error dialog. Both helpers work on the shared editor field, which each test sets before use.
 * commands lists the command names in table order, and edit selects one row and runs a step.
 */
package com.torlelin.stae.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.SupportedCommands;
import com.torlelin.stae.WB;
import com.torlelin.stae.editors.operation.TestDevelopmentFileEditOperations;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class TestEditorTest {
	/**
	 * Assigned by each test before commands or edit are called, and reassigned on reopening.
	 */
	private TestEditor editor;

	private List<String> commands() {
		CheckboxTableViewer viewer = WB.field(editor, "commandsViewer");
		// Each name comes from the RecordedCommand stored as the table item's data.
		return WB.sync(() -> Stream.of(viewer.getTable().getItems())
				.map(i -> ((RecordedCommand) i.getData()).getCommand().name()).collect(Collectors.toList()));
	}

	private void edit(int selected, WB.Step step) {
		CheckboxTableViewer viewer = WB.field(editor, "commandsViewer");
		WB.run(() -> {
			// The step runs in the same block right after the selection, so the operations act on
			// that one row.
			viewer.setSelection(new StructuredSelection(viewer.getElementAt(selected)));
			step.run();
		});
	}

	@Test
	void editsSavesAndReopensATest() throws Exception {
		IFile file = WB.testFile("editing");
		editor = (TestEditor) WB.sync(() -> IDE.openEditor(WB.page(), file));
		TestDevelopmentFileEditOperations edits = WB.field(editor, "editOperations");
		assertEquals(List.of("CLICK", "SEND_KEYS"), commands());
		CheckboxTableViewer table = WB.field(editor, "commandsViewer");
		RecordedCommand unchecked = WB.sync(() -> (RecordedCommand) table.getElementAt(1));
		// setChecked sends nothing, so a Selection event with detail CHECK and the item is sent to
		// reach the table's check listener.
		WB.run(() -> { // the user unchecks a command
			TableItem item = table.getTable().getItem(1);
			item.setChecked(false);
			Event check = new Event();
			check.detail = SWT.CHECK;
			check.item = item;
			table.getTable().notifyListeners(SWT.Selection, check);
		});
		edit(1, () -> edits.addNewCommand(SupportedCommands.DEVICE_ACTION));
		// Adding a device action next to the unchecked row must leave that row unchecked.
		assertEquals(3, commands().size());
		assertFalse(WB.sync(() -> table.getChecked(unchecked)));
		// Duplicating row 0 gives two CLICK rows at the top, so moving row 0 down still leaves
		// CLICK at index 1.
		edit(0, edits::duplicateCommands);
		edit(0, () -> edits.moveCommands(false));
		assertEquals("CLICK", commands().get(1));
		edit(commands().size() - 1, edits::deleteSelectedCommands);
		edit(1, edits::copySelectedCommands);
		edit(2, edits::pasteCopiedCommands);
		assertEquals(List.of("CLICK", "CLICK", "SEND_KEYS", "CLICK"), commands());
		edit(0, edits::cutSelectedCommands);
		// afterCut is the reference for undo and redo: undo must bring back exactly one row, and
		// redo must restore this exact list.
		List<String> afterCut = commands();
		WB.run(edits::undo);
		assertEquals(afterCut.size() + 1, commands().size());
		WB.run(edits::redo);
		assertEquals(afterCut, commands());

		// The SEND_KEYS index is kept because the reopened editor is checked at the same row.
		int sendKeys = commands().indexOf("SEND_KEYS");
		CheckboxTableViewer commands = WB.field(editor, "commandsViewer");
		// The table's Selection listener is run by hand with the SEND_KEYS row selected, before
		// the properties table is read.
		edit(sendKeys, () -> commands.getTable().notifyListeners(SWT.Selection, new Event()));
		TableViewer properties = WB.field(editor, "commandPropertiesViewer");
		// The first RecordedCommandArgument among the property rows is set to world; after
		// reopening, the text argument must read world.
		WB.run(() -> edits.updateProperty(Stream.of(properties.getTable().getItems()).map(i -> i.getData())
				.filter(d -> d instanceof RecordedCommand.RecordedCommandArgument).findFirst().get(), "world", false));
		WB.run(() -> editor.doSave(new NullProgressMonitor()));
		WB.run(() -> WB.page().closeEditor(editor, false));
		editor = (TestEditor) WB.sync(() -> IDE.openEditor(WB.page(), file));
		assertEquals(afterCut, commands());
		CheckboxTableViewer viewer = WB.field(editor, "commandsViewer");
		RecordedCommand saved = WB.sync(() -> (RecordedCommand) viewer.getElementAt(sendKeys));
		assertEquals("world", saved.getArgument("text"));
		WB.run(() -> WB.page().closeEditor(editor, false));
	}

	@Test
	void reportsATestFileItCannotReadOrSave() throws Exception {
		IFile file = WB.testFile("unsaved");
		IFile broken = file.getParent().getFile(new Path("broken.test"));
		broken.create(new ByteArrayInputStream("not a test".getBytes(StandardCharsets.UTF_8)), true, null);
		// broken.test holds plain text, so opening it must put exactly one Text containing Failed
		// to load test file into the workbench window.
		IEditorPart part = WB.sync(() -> IDE.openEditor(WB.page(), broken));
		assertEquals(1, WB.sync(() -> WB.find(WB.page().getWorkbenchWindow().getShell(), Text.class,
				t -> t.getText().contains("Failed to load test file")).size()));
		WB.run(() -> WB.page().closeEditor(part, false));

		editor = (TestEditor) WB.sync(() -> IDE.openEditor(WB.page(), file));
		// The test file, broken.test and their folder are deleted on disk under the open editor,
		// so the save must end in a MessageDialog.
		Files.delete(file.getLocation().toFile().toPath());
		Files.delete(broken.getLocation().toFile().toPath());
		Files.delete(file.getParent().getLocation().toFile().toPath());
		// doSave goes through WB.async because the error dialog it opens is answered from here.
		WB.async(() -> editor.doSave(new NullProgressMonitor()));
		MessageDialog error = WB.window(MessageDialog.class);
		WB.press(error, "OK");
		WB.waitUntil("the closed message", () -> error.getShell() == null);
		WB.run(() -> WB.page().closeEditor(editor, false));
	}
}

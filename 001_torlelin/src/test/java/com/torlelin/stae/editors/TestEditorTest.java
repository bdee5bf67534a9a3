package com.torlelin.stae.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.SupportedCommands;
import com.torlelin.stae.WB;
import com.torlelin.stae.editors.operation.TestDevelopmentFileEditOperations;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class TestEditorTest {
	private TestEditor editor;

	private List<String> commands() {
		CheckboxTableViewer viewer = WB.field(editor, "commandsViewer");
		return WB.sync(() -> Stream.of(viewer.getTable().getItems())
				.map(i -> ((RecordedCommand) i.getData()).getCommand().name()).collect(Collectors.toList()));
	}

	private void edit(int selected, WB.Step step) {
		CheckboxTableViewer viewer = WB.field(editor, "commandsViewer");
		WB.run(() -> {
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
		edit(1, () -> edits.addNewCommand(SupportedCommands.DEVICE_ACTION));
		assertEquals(3, commands().size());
		edit(0, edits::duplicateCommands);
		edit(0, () -> edits.moveCommands(false));
		assertEquals("CLICK", commands().get(1));
		edit(commands().size() - 1, edits::deleteSelectedCommands);
		edit(1, edits::copySelectedCommands);
		edit(2, edits::pasteCopiedCommands);
		edit(0, edits::cutSelectedCommands);
		List<String> afterCut = commands();
		WB.run(edits::undo);
		assertEquals(afterCut.size() + 1, commands().size());
		WB.run(edits::redo);
		assertEquals(afterCut, commands());

		int sendKeys = commands().indexOf("SEND_KEYS");
		CheckboxTableViewer commands = WB.field(editor, "commandsViewer");
		edit(sendKeys, () -> commands.getTable().notifyListeners(SWT.Selection, new Event()));
		TableViewer properties = WB.field(editor, "commandPropertiesViewer");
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
}

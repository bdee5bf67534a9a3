/*
 * Exercises the dump properties view: it saves a dump into a Java project, selects an element, and
 * waits for the attribute table to fill. It then filters the node tree by "@class" and, when the
 * instrumented button is enabled, flips the dump source and back again. Finally it copies an
 * attribute as XPath through the table's context menu and extracts the element into the project's
 * repo folder. Helpers from DumpEditorTest open the dump, complete the save wizard and send mouse
 * events to the editor.
 */
package com.torlelin.stae.views;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.dump.DumpSource;
import com.torlelin.stae.WB;
import com.torlelin.stae.editors.DumpEditor;
import com.torlelin.stae.editors.DumpEditorTest;

import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class DumpPropertiesViewTest {

	@Test
	void filtersSwitchesCopiesAndAddsToTheRepository() throws Exception {
		IProject project = WB.javaProject("properties").getProject();
		DumpEditor editor = DumpEditorTest.dump("Galaxy S10");
		// Saves asynchronously so this thread can go on to finish the save wizard through
		// saveWizard.
		WB.async(() -> editor.doSave((IProgressMonitor) null));
		DumpEditorTest.saveWizard(project, "screen");
		// A double-click and then a mouse-up select an element in the dump, which fills the
		// properties view.
		DumpEditorTest.select(editor, SWT.MouseDoubleClick);
		DumpEditorTest.select(editor, SWT.MouseUp);
		DumpPropertiesView view = WB.sync(() -> (DumpPropertiesView) WB.page().findView(DumpPropertiesView.ID));
		TableViewer attributes = WB.field(view, "attributeViewer");
		WB.waitUntil("the properties", () -> attributes.getTable().getItemCount() > 0);

		DumpFilteredTree tree = WB.field(view, "filteredTree");
		WB.run(() -> tree.getFilterControl().setText("@class"));
		WB.waitUntil("the filtered nodes", () -> tree.getViewer().getTree().getItemCount() > 0);

		Button instrumented = WB.field(view, "instrumented");
		// The toggle is tried only when enabled, and it is flipped twice so the view ends in its
		// first state.
		if (WB.sync(instrumented::isEnabled)) {
			DumpSource<?> source = WB.field(view, "dumpSource");
			Object before = source.getSource();
			WB.run(() -> {
				instrumented.setSelection(!instrumented.getSelection());
				instrumented.notifyListeners(SWT.Selection, new Event());
			});
			// Flipping the button must swap the object the dump source holds.
			assertNotEquals(before, source.getSource());
			WB.run(() -> {
				instrumented.setSelection(!instrumented.getSelection());
				instrumented.notifyListeners(SWT.Selection, new Event());
			});
			// Selects the element again so the properties match the restored source.
			DumpEditorTest.select(editor, SWT.MouseUp);
		}

		WB.run(() -> {
			attributes.getTable().setSelection(0);
			// Setting the viewer's own selection again raises a selection-changed event, so the
			// context-menu actions see row 0.
			attributes.setSelection(attributes.getSelection());
			MenuItem copy = Stream.of(attributes.getTable().getMenu().getItems())
					.filter(i -> i.getText().equals("Copy as XPath")).findFirst().get();
			copy.notifyListeners(SWT.Selection, new Event());
		});
		// The clipboard text is also the failure message.
		assertTrue(WB.clipboard().startsWith("//*[@"), WB.clipboard());

		WB.run(() -> attributes.setSelection(attributes.getSelection()));
		// Runs asynchronously because the action opens ElementNameApprovalDialog and blocks until
		// it closes.
		WB.async(() -> ((Action) WB.field(view, "extractAction")).run());
		ElementNameApprovalDialog name = WB.window(ElementNameApprovalDialog.class);
		WB.press(name, "OK");
		// The extraction must leave exactly one member in the repo folder.
		WB.waitUntil("the repository element", () -> project.getFolder("repo").exists()
				&& project.getFolder("repo").members().length == 1);
		WB.run(() -> WB.page().closeEditor(editor, false));
	}
}

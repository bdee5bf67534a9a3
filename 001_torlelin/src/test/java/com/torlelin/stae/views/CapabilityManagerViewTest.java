/*
 * Drives the capability manager view of an opened test file through adding, pasting, editing and
 * removing a capability. Each step is checked against the capability map of the editor's test
 * development file. That map is fetched once and read after each step, so it must reflect what the
 * view changed. Private view fields are reached through WB.field, and widget work runs on the UI
 * thread through WB.run and WB.sync.
 */
package com.torlelin.stae.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.stae.WB;
import com.torlelin.stae.actions.AddCapabilityDialog;
import com.torlelin.stae.editors.TestEditor;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class CapabilityManagerViewTest {

	@Test
	void addsEditsAndRemovesCapabilities() throws Exception {
		IFile file = WB.testFile("capabilities");
		TestEditor editor = (TestEditor) WB.sync(() -> IDE.openEditor(WB.page(), file));
		CapabilityManagerView view = WB.sync(() -> (CapabilityManagerView) WB.page().findView(CapabilityManagerView.ID));
		Map<String, String> capabilities = editor.getTestDevelopmentFile().getTestCapabilities();

		// The add action opens an AddCapabilityDialog, which WB.window then waits for.
		WB.run(() -> ((Action) WB.field(view, "addCapabilityAction")).run());
		AddCapabilityDialog dialog = WB.window(AddCapabilityDialog.class);
		WB.run(() -> {
			String[] values = { "platformName", "Android" };
			int i = 0;
			// Fills the text fields in the order WB.find returns them, key first and then value; a
			// third field would overrun the two-element array.
			for (Text text : WB.find(dialog.getShell(), Text.class, t -> true)) {
				text.setText(values[i++]);
				// setText does not raise key events, so a KeyUp is sent for listeners that react
				// to typing.
				text.notifyListeners(SWT.KeyUp, new Event());
			}
		});
		WB.press(dialog, "OK");
		WB.waitUntil("the new capability", () -> "Android".equals(capabilities.get("platformName")));

		WB.run(() -> ((Action) WB.field(view, "addCapabilityAction")).run());
		AddCapabilityDialog pasting = WB.window(AddCapabilityDialog.class);
		// The clipboard is created on the UI thread and disposed once both pastes are done.
		Clipboard clipboard = WB.sync(() -> new Clipboard(Display.getCurrent()));
		String[] pasted = { "deviceName", "Pixel 6" };
		for (int i = 0; i < pasted.length; i++) { // pasted, as from the context menu, without a key
			// The fields are looked up again on each pass, inside a sync call, because widgets may
			// only be touched on the UI thread.
			Text text = WB.sync(() -> WB.find(pasting.getShell(), Text.class, t -> true)).get(i);
			String value = pasted[i];
			WB.run(() -> {
				clipboard.setContents(new Object[] { value }, new Transfer[] { TextTransfer.getInstance() });
				text.paste();
			});
			// Waits for each paste to land before the next field or the OK press.
			WB.waitUntil("the pasted text", () -> value.equals(text.getText()));
		}
		WB.run(clipboard::dispose);
		WB.press(pasting, "OK");
		WB.waitUntil("the pasted capability", () -> "Pixel 6".equals(capabilities.get("deviceName")));

		TableViewer table = WB.field(view, "capabilityTable");
		WB.run(() -> {
			// Setting a table selection in code sends no event, so a Selection event carrying row
			// 0 is sent by hand to make the view's listener load that row.
			table.getTable().setSelection(0);
			Event select = new Event();
			select.item = table.getTable().getItem(0);
			table.getTable().notifyListeners(SWT.Selection, select);
			Text text = WB.field(view, "text");
			text.setText("edited");
			Event enter = new Event();
			// A Return traversal on the view's text field commits "edited" as the value.
			enter.detail = SWT.TRAVERSE_RETURN;
			text.notifyListeners(SWT.Traverse, enter);
		});
		// Column 0 of row 0 holds the key, which is read after the edit so the lookup below uses
		// the row that was changed.
		String key = WB.sync(() -> table.getTable().getItem(0).getText(0));
		assertEquals("edited", capabilities.get(key));

		WB.run(() -> {
			table.setSelection(new StructuredSelection(table.getElementAt(0)));
			((Action) WB.field(view, "removeCapabilityAction")).run();
		});
		// After removal the map must have no entry for that key.
		assertEquals(null, capabilities.get(key));
		WB.run(() -> WB.page().closeEditor(editor, false));
	}
}

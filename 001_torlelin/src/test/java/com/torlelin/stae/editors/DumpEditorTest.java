/*
 * Exercises the Dump editor and gives other tests helpers for it. dump opens a device tab and
 * presses Dump UI until a DumpEditor is active. select clicks the first leaf of the dump on the
 * editor's canvas. save, or saveWizard alone, completes the save wizard into a project. The test
 * dumps, selects, zooms, copies an XPath, ignores the node and saves as pages/home.dump, each step
 * reading the editor's fields by name.
 */
package com.torlelin.stae.editors;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.dump.DumpSource;
import com.torlelin.stae.WB;
import com.torlelin.stae.cloud.views.DeviceTab;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
public class DumpEditorTest {

	/** Dumps the device's screen and returns the Dump editor it opens in. */
	public static DumpEditor dump(String device) throws Exception {
		DeviceTab tab = WB.openDevice(device);
		WB.tool(WB.field(tab, "toolBar"), "Dump UI");
		WB.waitUntil("the Dump editor", () -> WB.page().getActiveEditor() instanceof DumpEditor);
		return WB.sync(() -> (DumpEditor) WB.page().getActiveEditor());
	}

	/** Clicks a leaf node of the dump on the editor's canvas. */
	public static DumpNode select(DumpEditor editor, int type) {
		// The descent always takes the first child, so the node clicked is the first leaf in depth
		// order.
		return WB.sync(() -> {
			DumpNode node = ((DumpSource<?>) WB.field(editor, "root")).get();
			while (node.hasChildren()) {
				node = node.getChildren().get(0);
			}
			double scale = WB.field(editor, "canvasScale");
			Event event = new Event();
			// The node's centre in device units is scaled, then shifted by the canvas offset; e.g.
			// x 100, width 50, scale 0.5 and offset 10 give (100 + 25) * 0.5 = 62.5, cast to 62,
			// plus 10 = 72.
			event.x = (int) ((node.getX() + node.getWidth() / 2) * scale) + (int) WB.field(editor, "canvasOffsetX");
			event.y = (int) ((node.getY() + node.getHeight() / 2) * scale) + (int) WB.field(editor, "canvasOffsetY");
			event.button = 1;
			((Canvas) WB.field(editor, "canvas")).notifyListeners(type, event);
			return node;
		});
	}

	/** Saves the dump through the save wizard into the project's pages/name.dump. */
	static void save(DumpEditor editor, IProject project, String name) {
		// doSave goes through WB.async because the wizard it opens is then completed by
		// saveWizard.
		WB.async(() -> editor.doSave((IProgressMonitor) null));
		saveWizard(project, name);
	}

	public static void saveWizard(IProject project, String name) {
		WizardDialog save = WB.window(WizardDialog.class);
		// Every page before the one named dump has each combo set to the project, then Next is
		// pressed; the loop ends only on the dump page, whose first Text takes the name.
		while (!WB.sync(() -> save.getCurrentPage().getName()).equals("dump")) {
			WB.run(() -> WB.find(save.getCurrentPage().getControl(), Combo.class, c -> true)
					.forEach(c -> c.select(c.indexOf(project.getName()))));
			WB.press(save, "Next >");
			WB.sync(() -> null);
		}
		WB.run(() -> WB.find(save.getCurrentPage().getControl(), Text.class, t -> true).get(0).setText(name));
		WB.press(save, "Finish");
		// A null shell is taken as the sign that the wizard closed.
		WB.waitUntil("the save", () -> save.getShell() == null);
	}

	/**
	 * Tool items first have their selection flipped as a click would; every item then gets a
	 * Selection event, since changing selection in code sends none.
	 */
	private static void push(Object item) {
		WB.run(() -> {
			if (item instanceof ToolItem) {
				((ToolItem) item).setSelection(!((ToolItem) item).getSelection());
			}
			((org.eclipse.swt.widgets.Item) item).notifyListeners(SWT.Selection, new Event());
		});
	}

	@Test
	void dumpsSelectsZoomsIgnoresCopiesAndSaves() throws Exception {
		IProject project = WB.javaProject("dumps").getProject();
		DumpEditor editor = dump("Galaxy S10");
		select(editor, SWT.MouseUp);
		assertNotNull(WB.field(editor, "selectedNode"));

		double fitted = WB.field(editor, "canvasScale");
		push(WB.field(editor, "zoomIn"));
		// Zooming in must move the scale away from the fitted value.
		assertNotEquals(fitted, (double) WB.field(editor, "canvasScale"));
		push(WB.field(editor, "zoomOut"));
		push(WB.field(editor, "zoomFitToScreen"));

		push((MenuItem) WB.field(editor, "menuItemCopyXpath"));
		// The copied XPath must start with a slash.
		assertTrue(WB.clipboard().startsWith("/"), WB.clipboard());
		push((MenuItem) WB.field(editor, "menuItemIgnore"));
		// Ignoring the node must clear the selection.
		assertNull(WB.field(editor, "selectedNode"));

		save(editor, project, "home");
		WB.waitUntil("the saved dump", () -> project.getFile("pages/home.dump").exists());
		WB.run(() -> WB.page().closeEditor(editor, false));
	}
}

/*
 * Goes through every entry of the code export view's language and driver drop-down menus for an
 * opened test file, and through every framework entry when that action is enabled. After each
 * choice it checks that the generated code contains "Login". The menus are fetched anew inside the
 * loops, so each one is built after the choice just made. All widget work happens in a single
 * WB.run on the UI thread.
 */
package com.torlelin.stae.views;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.stae.WB;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class CodeExportViewTest {

	/**
	 * setSelection alone notifies no one, so a Selection event with the item as its widget is
	 * sent, as a click would send.
	 */
	private static void choose(MenuItem item) {
		item.setSelection(true);
		Event event = new Event();
		event.widget = item;
		item.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Builds the action's drop-down through its menu creator, parented to the code area.
	 */
	private static Menu menu(CodeExportView view, String action) {
		return ((Action) WB.field(view, action)).getMenuCreator().getMenu(((StyledText) WB.field(view, "codeArea")));
	}

	@Test
	void exportsTheTestInEachLanguageDriverAndFramework() throws Exception {
		IFile file = WB.testFile("export");
		IEditorPart editor = WB.sync(() -> IDE.openEditor(WB.page(), file));
		CodeExportView view = WB.sync(() -> (CodeExportView) WB.page().findView(CodeExportView.ID));
		StyledText code = WB.field(view, "codeArea");
		WB.run(() -> {
			for (MenuItem language : menu(view, "languageAction").getItems()) {
				choose(language);
				for (MenuItem driver : menu(view, "driverAction").getItems()) {
					choose(driver);
					Action framework = WB.field(view, "frameworkAction");
					// When the framework action is disabled the list is empty, so only the check
					// after the loop runs for that language and driver.
					MenuItem[] frameworks = framework.isEnabled() ? menu(view, "frameworkAction").getItems()
							: new MenuItem[0];
					for (MenuItem item : frameworks) {
						choose(item);
						// The failure message names the language and driver that produced the
						// code.
						assertTrue(code.getText().contains("Login"), language.getText() + " " + driver.getText());
					}
					assertTrue(code.getText().contains("Login"), language.getText() + " " + driver.getText());
				}
			}
		});
		WB.run(() -> WB.page().closeEditor(editor, false));
	}
}

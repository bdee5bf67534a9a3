/*
 * Checks entries of the workbench's Mobile menu; each test collects plug-in errors through a
 * WB.Errors opened before it and closed after it. Commands start asynchronously, and the test then
 * waits for their effect: a dialog, a URL handed to an external browser, or a zip written to a
 * folder.
 */
package com.torlelin.stae.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.stae.STPlugin;
import com.torlelin.stae.WB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormText;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class MobileMenuTest {
	private WB.Errors errors;

	@BeforeEach
	void listen() {
		errors = new WB.Errors();
	}

	@AfterEach
	void stopListening() {
		errors.close();
	}

	@Test
	void menuShowsTheVersionWithTheBuildId() {
		String version = WB.sync(() -> {
			Menu bar = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar();
			MenuItem mobile = Stream.of(bar.getItems()).filter(i -> i.getText().replace("&", "").equals("Mobile"))
					.findFirst().get();
			// Sending SWT.Show runs the menu's show listeners, so items such as the Version entry
			// are filled in before they are read.
			mobile.getMenu().notifyListeners(SWT.Show, new Event());
			return Stream.of(mobile.getMenu().getItems()).map(MenuItem::getText).filter(t -> t.startsWith("Version"))
					.findFirst().orElse(null);
		});
		// With build id "1", the expected text is "Version: 1.0.1".
		assertEquals("Version: 1.0." + STPlugin.getBuildId(), version);
		assertEquals("1", STPlugin.getBuildId());
	}

	@Test
	void gettingStartedShowsTheBundledPage() {
		WB.command("com.torlelin.stae.ui.gettingStarted");
		GettingStartedDialog dialog = WB.window(GettingStartedDialog.class);
		assertTrue(WB.sync(() -> WB.find(dialog.getShell(), FormText.class, t -> true).size() == 1));
		WB.press(dialog, "Close");
		WB.waitUntil("the dialog to close", () -> dialog.getShell() == null);
		assertEquals(List.of(), errors.logged);
	}

	@Test
	void openCloudWebPageOpensTheCloudUrl() throws Exception {
		WB.connect();
		Path opened = Files.createTempFile("opened", ".txt");
		Path browser = Files.createTempFile("browser", ".sh");
		// A shell script that writes its first argument, the URL to open, into the temporary file
		// that the test polls.
		Files.writeString(browser, "#!/bin/sh\necho \"$1\" > " + opened + "\n");
		browser.toFile().setExecutable(true);
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser");
		// The workbench browser preferences register the script as the current external browser,
		// with the URL as its only parameter.
		preferences.putInt("browser-choice", 1);
		preferences.put("browsers", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><web-browsers current=\"0\">"
				+ "<external name=\"test\" location=\"" + browser + "\" parameters=\"%URL%\"/></web-browsers>");
		WB.command("com.torlelin.stae.ui.openCloudWeb");
		// Passes once the script has received a URL containing the configured cloud URL.
		WB.waitUntil("the browser", () -> Files.readString(opened).contains(System.getProperty("standin.url")));
		assertEquals(List.of(), errors.logged);
	}

	@Test
	void collectSupportDataWritesAZip() throws Exception {
		WB.connect();
		File folder = Files.createTempDirectory("support").toFile();
		WB.command("com.torlelin.stae.ui.collectSupportData");
		WizardDialog dialog = WB.window(WizardDialog.class);
		// Puts the temporary folder into the first text field of the wizard.
		WB.run(() -> WB.find(dialog.getShell(), Text.class, t -> true).get(0).setText(folder.getPath()));
		WB.press(dialog, "Finish");
		// The folder was created empty, so exactly one entry after Finish is the written file.
		WB.waitUntil("the zip", () -> dialog.getShell() == null && folder.list().length == 1);
		assertTrue(folder.list()[0].endsWith(".zip"));
	}
}

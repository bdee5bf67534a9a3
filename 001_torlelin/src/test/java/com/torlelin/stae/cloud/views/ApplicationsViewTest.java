/*
 * Takes one application through the Applications view against the cloud: upload an apk, see it
 * listed, filter by OS, install, launch, uninstall, define a web application, and delete the apk.
 * Blocks are the view's per-application-group entries, read by reflection and found by a
 * case-insensitive substring of the group name.
 */
package com.torlelin.stae.cloud.views;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.torlelin.cloud.v2.pojo.app.ApplicationGroup;
import com.torlelin.ide.cloud.CloudConnection;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.WB;
import com.torlelin.stae.views.BrowserSelectionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class ApplicationsViewTest {
	private ApplicationsView view;

	/**
	 * Returns the first block whose group name contains the text, ignoring case, or empty when
	 * none matches; it is only called on the UI thread through sync or waitUntil.
	 */
	private Optional<Object> block(String name) {
		List<?> blocks = WB.field(view, "blocks");
		return blocks.stream().filter(b -> ((ApplicationGroup) WB.field(b, "appGroup")).getName().toLowerCase().contains(name.toLowerCase()))
				.map(b -> (Object) b).findFirst();
	}

	/**
	 * Selects the first button with this tool tip in the block's section, without waiting, because
	 * Delete opens a dialog.
	 */
	private void press(Object block, String tooltip) {
		Section section = WB.field(block, "section");
		WB.async(() -> WB.find(section, Button.class, b -> tooltip.equals(b.getToolTipText())).get(0)
				.notifyListeners(SWT.Selection, new Event()));
	}

	private void action(String name) {
		WB.async(() -> ((Action) WB.field(view, name)).run());
	}

	@Test
	void listsFiltersInstallsLaunchesUninstallsAndDeletesApplications() throws Exception {
		WB.select(WB.javaProject("apps").getProject());
		WB.openDevice("Galaxy Tab S7");
		File apk = new File(Files.createTempDirectory("apps").toFile(), "Shop-1.2.apk");
		// A zip holding one empty classes.dex entry serves as the uploaded apk.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
		}
		CloudConnection cloud = CloudProvider.getInstance().connect().get();
		cloud.applications().upload(cloud.getProjectId(), new ApplicationUpload(apk));

		view = (ApplicationsView) WB.sync(() -> WB.page().showView(ApplicationsView.ID));
		action("refreshAction");
		WB.waitUntil("the application", () -> block("Shop").isPresent());
		Object shop = WB.sync(() -> block("Shop").get());
		// The drag data for the group is code text that must contain "cloud:".
		String code = WB.sync(() -> view.getApplicationDragData(WB.field(shop, "appGroup")));
		assertTrue(code.contains("cloud:"), code);

		// The check is set before the action runs, so running it once unchecked hides Shop and
		// running it once checked shows Shop again.
		WB.run(() -> ((Action) WB.field(view, "androidFilterAction")).setChecked(false));
		action("androidFilterAction");
		WB.waitUntil("the OS filter", () -> !block("Shop").isPresent());
		WB.run(() -> ((Action) WB.field(view, "androidFilterAction")).setChecked(true));
		action("androidFilterAction");
		WB.waitUntil("the Android applications", () -> block("Shop").isPresent());

		Object app = WB.sync(() -> block("Shop").get());
		for (String job : new String[] { "Install", "Launch" }) {
			press(app, job);
			// Each press starts a job named like the button, and the loop waits until no job with
			// that name remains before pressing the next button.
			WB.waitUntil(job, () -> Stream.of(Job.getJobManager().find(null)).noneMatch(j -> j.getName().equals(job)));
		}
		press(app, "Uninstall");
		// Uninstall is awaited through the text of the plug-in console instead of a job name.
		WB.waitUntil("the uninstall", () -> STPlugin.getDefault().getConsole().getDocument().get().contains("Uninstall"));

		action("defineWebApplication");
		BrowserSelectionDialog browser = WB.window(BrowserSelectionDialog.class);
		WB.press(browser, "OK");
		WB.waitUntil("the web application", () -> block("google").isPresent());

		press(WB.sync(() -> block("Shop").get()), "Delete");
		// Delete must be confirmed in ApplicationDeleteDialog before the block is expected to
		// disappear.
		ApplicationDeleteDialog delete = WB.window(ApplicationDeleteDialog.class);
		WB.press(delete, "Delete");
		WB.waitUntil("the delete", () -> delete.getShell() == null);
		WB.waitUntil("the deleted application to go", () -> !block("Shop").isPresent());
	}
}

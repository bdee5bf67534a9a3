/*
 * Drives one device tab through a single ordered scenario. Synthetic mouse and key events go to
 * its screen canvas, and toolbar items are triggered by tooltip through click. The test then
 * checks the reservation timer, the ad-hoc star and the scrolling of the home screen. All steps
 * share one tab and its ScreenCanvas, plus, near the end, one cloud connection and device
 * connection. They run inside a WB.Errors block whose logged list must still be empty at the end.
 */
package com.torlelin.stae.cloud.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceConnectionManager;
import com.torlelin.ide.cloud.CloudConnection;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.WB;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class DeviceTabTest {

	/**
	 * Reads the tab's toolBar field by name and hands it, with the tooltip text, to WB.tool;
	 * renaming that field or any tooltip breaks every call.
	 */
	static void click(DeviceTab tab, String tooltip) {
		WB.tool(WB.field(tab, "toolBar"), tooltip);
	}

	@Test
	void showsTheScreenTakesInputAndManagesTheReservation() throws Exception {
		try (WB.Errors errors = new WB.Errors()) {
			DeviceTab tab = WB.openDevice("Galaxy S10");
			ScreenCanvas screen = tab.getScreenCanvas();
			WB.run(() -> {
				// Down, move and up at the same point (20,20) with button 1, in that order, so the
				// canvas receives a whole press gesture before the key press.
				for (int type : new int[] { SWT.MouseDown, SWT.MouseMove, SWT.MouseUp }) {
					Event event = new Event();
					event.x = 20;
					event.y = 20;
					event.button = 1;
					screen.notifyListeners(type, event);
				}
				Event key = new Event();
				key.character = 'a';
				screen.notifyListeners(SWT.KeyDown, key);
			});
			for (String button : List.of("Home", "Back", "Recent Apps", "Power", "Unlock", "Rotate")) {
				click(tab, button);
			}

			click(tab, "Device Information");
			DeviceInfoDialog info = WB.window(DeviceInfoDialog.class);
			WB.run(info::close);

			click(tab, DeviceMessages.extendReservation);
			MessageDialog question = WB.window(MessageDialog.class);
			WB.press(question, "Yes");
			Label timeLeft = WB.field(tab, "timeLeftLabel");
			// The label passes only when it reads as three two-digit groups separated by colons,
			// e.g. 01:59:30; any other text keeps the condition false.
			WB.waitUntil("the reservation time", () -> timeLeft.getText().matches("\\d\\d:\\d\\d:\\d\\d"));

			WB.run(() -> {
				ToolItem star = tab.getAdHoc();
				// setSelection in SWT fires no event, so the Selection event is sent by hand to
				// run the star's listener.
				star.setSelection(true);
				star.notifyListeners(SWT.Selection, new Event());
			});
			assertEquals(tab.getDevice().getUid(), AdHocDevice.MANAGER.getDeviceUid());
			WB.run(() -> {
				tab.getAdHoc().setSelection(false);
				tab.getAdHoc().notifyListeners(SWT.Selection, new Event());
			});
			// Unchecking the star the same way must leave the manager with no device uid.
			assertEquals(null, AdHocDevice.MANAGER.getDeviceUid());

			// a wheel step down scrolls a home screen with more applications than it shows
			CloudConnection cloud = CloudProvider.getInstance().connect().get();
			DeviceConnection connection = DeviceConnectionManager.getInstance().getConnection(tab.getDevice());
			File apps = Files.createTempDirectory("apps").toFile();
			// Eight applications, AppA to AppH, are uploaded to the cloud project and installed,
			// so the home screen holds more than it shows at once.
			for (char c = 'A'; c <= 'H'; c++) {
				File apk = new File(apps, "App" + c + "-1.0.apk");
				Files.write(apk.toPath(), new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
				connection.install(cloud.applications().get(cloud.applications().upload(cloud.getProjectId(), new ApplicationUpload(apk))), false);
			}
			click(tab, "Home");
			WB.run(() -> {
				Event wheel = new Event();
				wheel.x = 20;
				wheel.y = 20;
				// A negative count is a step down of the wheel.
				wheel.count = -1;
				screen.notifyListeners(SWT.MouseWheel, wheel);
			});
			// The scroll counts as done once the first child of the default dump sits above y 60.
			WB.waitUntil("the scrolled screen", () -> connection.dump(30_000).getDefaultDump().getChildren().get(0).getY() < 60);
			click(tab, "Home");
			assertTrue(errors.logged.isEmpty(), errors.logged.toString());
		}
	}
}

/*
 * Drives the cloud login dialog that the cloudConnect command opens, filling its private text
 * fields by reflection. One test checks two things: a refused key leaves the stored key unchanged,
 * and the right key is stored together with the URL and connects. The other test gets a key
 * through the tray that asks for user, password and project.
 */
package com.torlelin.stae.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.CloudPreference;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.WB;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class CloudLoginDialogTest {
	private static final String URL = System.getProperty("standin.url");
	private static final String KEY = System.getProperty("standin.accessKey");

	private CloudLoginDialog open() {
		WB.command("com.torlelin.stae.ui.cloudConnect");
		return WB.window(CloudLoginDialog.class);
	}

	@Test
	void connectsWithTheAccessKeyAndRefusesAWrongOne() {
		CloudLoginDialog dialog = open();
		WB.run(() -> {
			((Text) WB.field(dialog, "url")).setText(URL);
			((Text) WB.field(dialog, "accessKey")).setText("wrong-key");
		});
		WB.press(dialog, "OK");
		// Waits until the dialog shows an error and has stopped running, so the preference check
		// does not race the connection attempt.
		WB.waitUntil("the refusal", () -> dialog.getErrorMessage() != null && !dialog.isRunning());
		assertNotEquals("wrong-key", STPlugin.getCloudPreferences().get(CloudPreference.ACCESS_KEY, null));

		WB.run(() -> ((Text) WB.field(dialog, "accessKey")).setText(KEY));
		WB.press(dialog, "OK");
		WB.waitUntil("the dialog to close", () -> dialog.getShell() == null);
		assertEquals(URL, STPlugin.getCloudPreferences().get(CloudPreference.URL, null));
		assertEquals(KEY, STPlugin.getCloudPreferences().get(CloudPreference.ACCESS_KEY, null));
		// Polled, because the provider may still be connecting when the dialog has closed.
		WB.waitUntil("the connection", () -> CloudProvider.getInstance().isConnectedNow());
	}

	@Test
	void getsAKeyFromUserPasswordAndProject() {
		CloudLoginDialog dialog = open();
		// The key is emptied so that the value read back later can only have come from the tray.
		WB.run(() -> {
			((Text) WB.field(dialog, "url")).setText(URL);
			((Text) WB.field(dialog, "accessKey")).setText("");
		});
		WB.press(dialog, "Get Access Key...");
		WB.waitUntil("the tray", () -> dialog.getTray() instanceof GetAccessKeyTray);
		GetAccessKeyTray tray = (GetAccessKeyTray) WB.sync(dialog::getTray);
		WB.run(() -> {
			((Text) WB.field(tray, "user")).setText("alice");
			((Text) WB.field(tray, "password")).setText("alice-pass");
		});
		WB.press(dialog, "Connect");
		// The project combo fills only after Connect succeeds, so it is polled until it has items.
		WB.waitUntil("the projects", () -> ((Combo) WB.field(tray, "project")).getItemCount() > 0);
		WB.press(dialog, "Get Key");
		// The tray closing marks that the key has been put into the dialog's access key field.
		WB.waitUntil("the key", () -> dialog.getTray() == null);
		String key = WB.sync(() -> ((Text) WB.field(dialog, "accessKey")).getText());
		assertTrue(key.startsWith("ak-alice"), key);
		WB.run(dialog::close);
	}
}

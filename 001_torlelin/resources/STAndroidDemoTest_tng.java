/*
 * TestNG Android browser test that drives the device through client, which createDriver wraps
 * around the driver. Closing the session is left to the base class's @AfterMethod tearDown.
 */
package com.torlelin.auto;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Opens the browser of an Android device of the cloud and loads a page. */
public class AndroidDemoTest extends BaseTest {

	@BeforeMethod
	public void setUp() throws Exception {
		DesiredCapabilities dc = new DesiredCapabilities();
		dc.setCapability("platformName", "Android");
		dc.setCapability("deviceQuery", "@os='android'");
		createDriver(dc);
	}

	@Test
	public void openPage() {
		// The "xpath=" prefix marks the locator kind in the string itself.
		client.click("NATIVE", "xpath=//*[@id='icon_browser']", 0, 1);
		client.elementSendText("NATIVE", "xpath=//*[@id='url']", 0, "example.com");
		client.click("NATIVE", "xpath=//*[@id='go']", 0, 1);
		Assert.assertTrue(client.elementGetText("NATIVE", "xpath=//*[@id='page']", 0).contains("example.com"));
	}
}

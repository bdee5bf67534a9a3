/*
 * JUnit iOS browser test using the client field that the base class's createDriver creates over
 * the driver. The base class's @After tearDown ends each session.
 */
package com.torlelin.auto;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.remote.DesiredCapabilities;

/** Opens the browser of an iOS device of the cloud and loads a page. */
public class IOSDemoTest extends BaseTest {

	@Before
	public void setUp() throws Exception {
		DesiredCapabilities dc = new DesiredCapabilities();
		// Exactly "iOS" is what makes createDriver open an IOSDriver.
		dc.setCapability("platformName", "iOS");
		dc.setCapability("deviceQuery", "@os='ios'");
		createDriver(dc);
	}

	@Test
	public void openPage() {
		client.click("NATIVE", "xpath=//*[@id='icon_browser']", 0, 1);
		client.elementSendText("NATIVE", "xpath=//*[@id='url']", 0, "example.com");
		client.click("NATIVE", "xpath=//*[@id='go']", 0, 1);
		Assert.assertTrue(client.elementGetText("NATIVE", "xpath=//*[@id='page']", 0).contains("example.com"));
	}
}

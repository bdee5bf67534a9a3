/*
 * TestNG form of the Android browser test. Each test method gets its own session: @BeforeMethod
 * opens it through BaseTest.createDriver, openPage enters a URL and checks the page text, and
 * @AfterMethod quits the session.
 */
package com.torlelin.auto;

import org.openqa.selenium.By;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Opens the browser of an Android device of the cloud and loads a page. */
public class AndroidDemoTest extends BaseTest {

	@BeforeMethod
	public void setUp() throws Exception {
		DesiredCapabilities dc = new DesiredCapabilities();
		dc.setCapability("platformName", "Android");
		// This is a default only, because createDriver overwrites deviceQuery whenever the
		// environment variable of that name is set.
		dc.setCapability("deviceQuery", "@os='android'");
		createDriver(dc);
	}

	@Test
	public void openPage() {
		driver.findElement(By.xpath("//*[@id='icon_browser']")).click();
		driver.findElement(By.xpath("//*[@id='url']")).sendKeys("example.com");
		driver.findElement(By.xpath("//*[@id='go']")).click();
		Assert.assertTrue(driver.findElement(By.xpath("//*[@id='page']")).getText().contains("example.com"));
	}

	@AfterMethod
	public void tearDown() {
		// driver is still null when createDriver failed before assigning it.
		if (driver != null) {
			driver.quit();
		}
	}
}

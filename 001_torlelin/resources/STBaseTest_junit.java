package com.torlelin.auto;

import com.torlelin.appium.SeeTestClient;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.junit.After;

/**
 * Opens an Appium session on a device of the cloud, with a SeeTestClient over it. The environment variables url,
 * accessKey and deviceQuery (set by a run from the IDE) win over cloud.properties of the project folder.
 */
public class BaseTest {

	protected AppiumDriver<WebElement> driver;

	protected SeeTestClient client;

	protected void createDriver(DesiredCapabilities dc) throws IOException {
		Properties cloud = new Properties();
		File file = new File("cloud.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				cloud.load(in);
			}
		}
		String url = System.getenv().getOrDefault("url", cloud.getProperty("url", ""));
		dc.setCapability("accessKey", System.getenv().getOrDefault("accessKey", cloud.getProperty("accessKey")));
		if (System.getenv("deviceQuery") != null) {
			dc.setCapability("deviceQuery", System.getenv("deviceQuery"));
		}
		URL hub = new URL(url.replaceAll("/+$", "") + "/wd/hub");
		if ("iOS".equals(dc.getCapability("platformName"))) {
			driver = new IOSDriver<>(hub, dc);
		} else {
			driver = new AndroidDriver<>(hub, dc);
		}
		client = new SeeTestClient(driver);
	}

	@After
	public void tearDown() {
		if (driver != null) {
			driver.quit();
		}
	}
}

/**
 * Runs the selected lines of a test with an AppiumDriver field and a SeeTestClient field: the session and its
 * client open on the device chosen in the IDE before the lines and the session closes after them. The snippet
 * gives url, accessKey, deviceOs and deviceSerialNumber.
 */
public class SeeTestClientAppiumDriverTemplate {

	String url, accessKey, deviceOs, deviceSerialNumber;

	io.appium.java_client.AppiumDriver<org.openqa.selenium.WebElement> driver;

	com.torlelin.appium.SeeTestClient client;

	void template() throws Exception {
		{
			org.openqa.selenium.remote.DesiredCapabilities dc = new org.openqa.selenium.remote.DesiredCapabilities();
			dc.setCapability("accessKey", accessKey);
			dc.setCapability("deviceQuery", "@serialnumber='" + deviceSerialNumber + "'");
			dc.setCapability("dontGoHomeOnQuit", "true"); // lines run one after another go on from the screen left
			java.net.URL hub = new java.net.URL(url.replaceAll("/+$", "") + "/wd/hub");
			if ("IOS".equals(deviceOs)) {
				driver = new io.appium.java_client.ios.IOSDriver<>(hub, dc);
			} else {
				driver = new io.appium.java_client.android.AndroidDriver<>(hub, dc);
			}
			client = new com.torlelin.appium.SeeTestClient(driver);
		}
		try {
			/* {user.code} */
		} finally {
			driver.quit();
		}
	}
}

/**
 * Runs the selected lines of a test with a SeeTestClient field: the client opens over a session on the device
 * chosen in the IDE before the lines and the session closes after them. The snippet gives url, accessKey, deviceOs
 * and deviceSerialNumber.
 */
public class SeeTestClientTemplate {

	String url, accessKey, deviceOs, deviceSerialNumber;

	com.torlelin.appium.SeeTestClient client;

	void template() throws Exception {
		org.openqa.selenium.remote.RemoteWebDriver seeTestDriver;
		{
			org.openqa.selenium.remote.DesiredCapabilities dc = new org.openqa.selenium.remote.DesiredCapabilities();
			dc.setCapability("accessKey", accessKey);
			dc.setCapability("deviceQuery", "@serialnumber='" + deviceSerialNumber + "'");
			dc.setCapability("dontGoHomeOnQuit", "true"); // lines run one after another go on from the screen left
			java.net.URL hub = new java.net.URL(url.replaceAll("/+$", "") + "/wd/hub");
			if ("IOS".equals(deviceOs)) {
				seeTestDriver = new io.appium.java_client.ios.IOSDriver<>(hub, dc);
			} else {
				seeTestDriver = new io.appium.java_client.android.AndroidDriver<>(hub, dc);
			}
			client = new com.torlelin.appium.SeeTestClient(seeTestDriver);
		}
		try {
			/* {user.code} */
		} finally {
			seeTestDriver.quit();
		}
	}
}

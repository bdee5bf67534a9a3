/*
 * Opens a WebDriver session at "/wd/hub" under the URL in args[0], using the access key in args[1]
 * and a device query for any android device. It then uses SeeTestClient to launch a browser page,
 * wait up to 10000 ms for the page element, and print that element's text. Finally it saves a
 * screenshot and prints what capture returns. The driver is quit in finally, so the session ends
 * even when a step throws.
 */
package examples;

import com.torlelin.appium.SeeTestClient;

import java.net.URL;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Opens a WebDriver session on an Android device, browses to a page and reads it. Arguments: url accessKey */
public class SeeTestClientExample {

    public static void main(String[] args) throws Exception {
        DesiredCapabilities caps = new DesiredCapabilities();
        caps.setCapability("accessKey", args[1]);
        caps.setCapability("deviceQuery", "@os='android'");
        RemoteWebDriver driver = new RemoteWebDriver(new URL(args[0] + "/wd/hub"), caps);
        try {
            SeeTestClient client = new SeeTestClient(driver);
            client.launch("chrome:example.com", false, false);
            client.waitForElement("NATIVE", "xpath=//*[@id='page']", 0, 10000);
            System.out.println("Browser shows: " + client.elementGetText("NATIVE", "xpath=//*[@id='page']", 0));
            // The screenshot path is relative, so it resolves against the working directory.
            System.out.println("Screen saved to " + client.capture("target/example-screen.png", "example"));
        } finally {
            driver.quit();
        }
    }
}

/*
 * Tests SeeTestClient against a local CloudServer that serves WebDriver sessions on "/wd/hub".
 * BeforeAll starts the server on a free port with a temporary data folder and uploads one
 * application. It then opens a single RemoteWebDriver session for the device with serial
 * HT7A1B302345 and wraps it in the client. Every test shares that driver and client, and AfterAll
 * quits the driver before stopping the server.
 */
package com.torlelin.appium;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.standin.CloudServer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

class SeeTestClientTest {

    /**
     * The access key with which the shared session is expected to open.
     */
    private static final String ALICE_KEY = "ak-alice-9b27e0c4d61f3a85";
    private static CloudServer server;
    private static RemoteWebDriver driver;
    private static SeeTestClient client;

    @BeforeAll
    static void start(@TempDir Path data) throws Exception {
        // Port 0 lets the server pick a free port, which getUrl then reports.
        server = CloudServer.start(0, data);
        // Uploads an application before any test so the install test has one in the cloud.
        server.getCloud().upload(1, "Demo-1.0.apk", new byte[] { 1 });
        // The device query selects by serial number, which installsLaunchesAndDrivesElements
        // checks through device.sn.
        driver = new RemoteWebDriver(new URL(server.getUrl() + "/wd/hub"), caps(ALICE_KEY, "@serialnumber='HT7A1B302345'"));
        client = new SeeTestClient(driver);
    }

    @AfterAll
    static void stop() {
        driver.quit();
        server.stop();
    }

    /**
     * Builds the capabilities each session needs: access key, device query and test name.
     */
    private static DesiredCapabilities caps(String accessKey, String deviceQuery) {
        DesiredCapabilities caps = new DesiredCapabilities();
        caps.setCapability("accessKey", accessKey);
        caps.setCapability("deviceQuery", deviceQuery);
        caps.setCapability("testName", "SeeTestClientTest");
        return caps;
    }

    @Test
    void installsLaunchesAndDrivesElements() {
        assertTrue(client.install("cloud:com.standin.demo", true, false));
        client.launch("com.standin.demo", true, true);
        assertTrue(client.waitForElement("NATIVE", "xpath=//*[@id='submit']", 0, 5000));
        // The typed text contains double quotes, so the XPath and text checks below prove they
        // pass through unchanged.
        client.elementSendText("NATIVE", "xpath=//*[@id='input']", 0, "Ann \"A\"");
        // Here the element is named "Submit" without an "xpath=" prefix.
        client.click("NATIVE", "Submit", 0, 1);
        client.verifyElementFound("NATIVE", "xpath=//*[@text='Hello, Ann \"A\"']", 0);
        assertEquals("Hello, Ann \"A\"", client.elementGetText("NATIVE", "xpath=//*[@id='label']", 0));
        assertEquals("HT7A1B302345", client.getDeviceProperty("device.sn"));
        assertFalse(client.isElementFound("NATIVE", "xpath=//*[@id='nothing']"));
    }

    @Test
    void failsOnUnknownElement() {
        // Clicking an absent element must throw, and the last command result must record the cause
        // ELEMENT_IDENTIFICATION.
        RuntimeException e = assertThrows(RuntimeException.class, () -> client.click("NATIVE", "xpath=//*[@id='nothing']", 0, 1));
        assertTrue(e.getMessage().contains("'status' is not true"), e.getMessage());
        assertEquals("ELEMENT_IDENTIFICATION", client.getLastCommandResultMap().get("cause"));
    }

    @Test
    void capturesScreenToFile(@TempDir Path dir) throws Exception {
        Path png = dir.resolve("screen.png");
        client.capture(png.toString(), "screen");
        byte[] bytes = Files.readAllBytes(png);
        // The saved file must start with the leading bytes of the PNG signature.
        assertEquals((byte) 0x89, bytes[0]);
        assertEquals('P', bytes[1]);
    }

    @Test
    void reportsAndMovesFiles(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("in.txt");
        Files.writeString(file, "payload");
        // The first report attaches the file with a passed status; the second one fails, which the
        // generated report shows as "FAILED: step one".
        client.report(file.toString(), "with image", true);
        client.report("step one", false);
        assertTrue(client.generateReport().contains("FAILED: step one"));
        // Uploads the file and downloads it again by its token; both copies must hold the same
        // bytes.
        String token = client.uploadFile(file.toString());
        Path back = dir.resolve("out.txt");
        client.downloadFile(token, back.toString());
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(back));
    }

    @Test
    void reportsImageWithQuotedMultiLineMessage(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("in.txt");
        Files.writeString(file, "payload");
        client.report(file.toString(), "saw \"Hello\"\nnext", true);
        // The quotes and the newline must reach the report as written.
        assertTrue(client.generateReport().contains("PASSED: saw \"Hello\"\nnext"));
    }

    @Test
    void setsDefaultTimeout() {
        client.setDefaultTimeout(15000);
        // The setter returns the earlier value, so after 15000 is set the next call answers
        // "15000".
        assertEquals("15000", client.setDefaultTimeout(20000));
    }

    @Test
    void refusesBadAccessKey() {
        // An unknown access key must make session creation fail.
        assertThrows(SessionNotCreatedException.class,
                () -> new RemoteWebDriver(new URL(server.getUrl() + "/wd/hub"), caps("no-such-key", "@os='android'")));
    }
}

/*
 * Tests the grid client end to end against a local cloud server started once, on a free port, with
 * its data in a temporary folder. Each test locks a device by a serial-number query, uses the
 * returned client and releases it. All tests share one server and one client, so each test picks a
 * different serial to keep their locks apart. Two tests make further clients: one with a second
 * access key, and one with user name, password and project.
 */
package com.torlelin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.manager.api.ManagerPublisher;
import com.torlelin.standin.CloudServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GridClientTest {

    /**
     * Access key of the user that the devices-information check below expects as the current user
     * of the locked device.
     */
    private static final String ALICE_KEY = "ak-alice-9b27e0c4d61f3a85";
    private static CloudServer server;
    private static GridClient grid;

    @BeforeAll
    static void start(@TempDir Path data) throws Exception {
        // Port 0 lets the server pick a free port, and getUrl then gives the address that every
        // client here is built with.
        server = CloudServer.start(0, data);
        grid = new GridClient(ALICE_KEY, server.getUrl());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void locksDeviceReadsAndSetsPropertiesAndReleases() {
        Client client = grid.lockDeviceForExecution("props", "@serialnumber='R58M41ZQX7A'", 10, 30000);
        assertEquals("Galaxy S10", client.getDeviceProperty("device.name"));
        client.setProperty("build", "42");
        assertEquals("42", client.getDeviceProperty("build"));
        assertTrue(grid.getDevicesInformation().contains("\"currentUser\":\"alice\""));
        assertTrue(grid.releaseDeviceFromExecution(client).contains("SUCCESS"));
        // Release does not free the device at once: it stays in cleanup, which the queue test
        // depends on.
        assertTrue(grid.getDevicesInformation().contains("\"status\":\"CLEANUP\""));
    }

    @Test
    void keepsDeviceWithoutReleaseAndRefusesWhenOnlyAvailableWanted() {
        String query = "@serialnumber='00008030-001A2B3C4D5E6F70'";
        Client client = grid.lockDeviceForExecution("keep", query, false, 10, 30000);
        grid.releaseDeviceFromExecution(client);
        // The device released above is still refused to a lock that wants only available devices,
        // so this release left it unavailable.
        InternalException e = assertThrows(InternalException.class,
                () -> grid.lockDeviceForExecution("again", query, true, 10, 30000, true));
        assertTrue(e.getMessage().contains("No available device"), e.getMessage());
    }

    @Test
    void waitsInQueueWhileDeviceIsCleanedUp() {
        String query = "@serialnumber='5200a1b2c3d4e5f6'";
        // The first lock is released at once, so the device is in cleanup; the second user's lock
        // must wait in the queue until cleanup ends and then gets the same serial.
        grid.releaseDeviceFromExecution(grid.lockDeviceForExecution("first", query, 10, 30000));
        GridClient bob = new GridClient("ak-bob-2d8a6f13c5e97b40", server.getUrl());
        Client second = bob.lockDeviceForExecution("second", query, 10, 30000);
        assertEquals("5200a1b2c3d4e5f6", second.getDeviceProperty("device.sn"));
        bob.releaseDeviceFromExecution(second);
    }

    @Test
    void publishesResultToManager() {
        GridClient basic = new GridClient("alice", "alice-pass", "Default", server.getUrl().substring("http://".length()));
        Client client = basic.lockDeviceForExecution("publish", "@serialnumber='HT7A1B302345'", 10, 30000);
        ManagerPublisher publisher = basic.createPublisher("publish", client);
        publisher.publish();
        // Publishing writes the manager test id onto the locked device as a property, so the
        // session and the device must report the same id.
        assertEquals(publisher.getTestSession().getManagerTestId(), client.getDeviceProperty("manager.test.id"));
        basic.releaseDeviceFromExecution(client);
    }

    @Test
    void refusesBadAccessKey() {
        GridClient bad = new GridClient("no-such-key", server.getUrl());
        InternalException e = assertThrows(InternalException.class,
                () -> bad.lockDeviceForExecution("bad", "@os='android'", 10, 30000));
        assertTrue(e.getMessage().contains("invalid access key"), e.getMessage());
        // A rejected key comes back with the general internal error type, not a type of its own.
        assertEquals("INTERNAL_ERROR", e.getErrorType());
    }

    @Test
    void failsOnQueryThatMatchesNothing() {
        InternalException e = assertThrows(InternalException.class,
                () -> grid.lockDeviceForExecution("none", "@os='symbian'", 10, 30000));
        assertTrue(e.getMessage().contains("No device matches"), e.getMessage());
    }
}

// Stand-in for a device session of the grid: a reservation and what the test did on the device.
package com.torlelin.standin.grid;

import com.torlelin.standin.StandinCloud.Caller;
import com.torlelin.standin.StandinDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session of a grid test (wait-for-device) or of a WebDriver test: who runs it, on which device, and its
 * properties, files, reports and started captures. All methods are synchronized: HTTP threads share it.
 */
class GridSession {

	final String id = UUID.randomUUID().toString();
	final Caller caller;
	final String testName;
	final boolean releaseDevice;
	StandinDevice device;
	boolean active = true;
	/** A WebDriver session sends its device home when it ends, unless it asked for "dontGoHomeOnQuit". */
	boolean goHomeOnQuit;
	int defaultTimeout = 20000;
	final Map<String, String> properties = new ConcurrentHashMap<>();
	final List<String> reports = new ArrayList<>();
	/** Started captures (logging, network dump, audio recording): local path the client named. */
	final Map<String, String> captures = new HashMap<>();
	int logStart;
	private final Map<String, byte[]> files = new LinkedHashMap<>();

	GridSession(Caller caller, String testName, boolean releaseDevice) {
		this.caller = caller;
		this.testName = testName;
		this.releaseDevice = releaseDevice;
	}

	/** Stores a file of the session; returns its token. */
	synchronized String putFile(String name, byte[] content) {
		String token = "f" + (files.size() + 1) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(token, content);
		return token;
	}

	synchronized byte[] getFile(String token) {
		return files.get(token);
	}

	synchronized void report(String message, boolean passed) {
		reports.add((passed ? "PASSED: " : "FAILED: ") + message);
	}

	synchronized List<String> getReports() {
		return new ArrayList<>(reports);
	}

	/** Ends the session; the device is released when the test asked for it and still holds it. */
	synchronized void end() {
		if (active && device != null && releaseDevice && caller.user.name.equals(device.getHolder())) {
			device.release();
		}
		active = false;
	}
}

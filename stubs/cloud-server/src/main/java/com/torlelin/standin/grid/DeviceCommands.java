// Stand-in for the device agent's command set: runs a test's commands on a stand-in device.
package com.torlelin.standin.grid;

import com.google.gson.JsonElement;
import com.torlelin.standin.DeviceException;
import com.torlelin.standin.StandinApp;
import com.torlelin.standin.StandinDevice;
import com.torlelin.standin.UiNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The commands of a test on its session's device. A reply is a map with "status" (false: "errorMessage" and
 * "cause") and the key of the command's group: "text", "found", "textArray", "count", "pixel", "port",
 * "timeout", "outFile", or "remote-file" and "client-file" for files the client fetches. Commands on what the
 * stand-in device has no model of (network, audio, sensors, performance, ...) succeed plainly; a command name
 * it does not know fails.
 * An element is an XPath (optionally "xpath=..."), or else a text or id; the zone is not used.
 */
class DeviceCommands {

	/** The commands SeeTestClient sends that the stand-in device has no model of: they succeed plainly. */
	private static final Set<String> NO_MODEL = Set.of(
			"accessibilityActivate", "accessibilityFocusedElement", "accessibilityMoveNext",
			"accessibilityMovePrevious", "accessibilityStart", "accessibilityStop", "activateVoiceAssistance",
			"addTestProperty", "applicationClearData", "captureElement", "clearLocation", "clickIn", "closeDevice",
			"closeDeviceReflection", "closeKeyboard", "comment", "drag", "dragCoordinates", "dragDrop", "drop",
			"elementGetTableRowsCount", "elementListPick", "elementListSelect", "elementSetProperty", "elementSwipe",
			"endPerformanceTransaction", "exit", "flick", "flickCoordinate", "flickElement", "forceTouch",
			"getAllZonesWithElement", "getApplicationInfo", "getAvailableAgentPort", "getBrowserTabIdList",
			"getClipboardText", "getContextList", "getCounter", "getCurrentActivity", "getCurrentApplicationName",
			"getCurrentBrowserTabId", "getDeviceLanguage", "getDeviceRegion", "getDeviceSupportedLanguages",
			"getDeviceSupportedRegions", "getElementCountIn", "getLocation", "getNVProfiles", "getNetworkConnection",
			"getPickerValues", "getRunningApplications", "getSimCard", "getSimCards", "getTableCellText",
			"getTextIn", "hybridClearCache", "hybridGetHtml", "hybridRunJavascript", "hybridSelect",
			"hybridWaitForPageLoad", "multiClick", "multiClickCoordinate", "multiClickOffset", "multiSwipe",
			"multiTouchDown", "multiTouchDownCoordinate", "multiTouchMove", "multiTouchMoveCoordinate",
			"multiTouchUp", "multiWait", "openDevice", "performMultiGesture", "pinch", "pressWhileNotFound",
			"reboot", "receiveIncomingCall", "receiveIncomingSMS", "run", "runLayoutTest", "runNativeAPICall",
			"sendWhileNotFound", "setApplicationTitle", "setAuthenticationReply", "setClipboardText", "setContext",
			"setDefaultClickDownTime", "setDefaultWebView", "setDevice", "setDeviceLanguage", "setDeviceRegion",
			"setDragStartDelay", "setInKeyDelay", "setKeyToKeyDelay", "setLocation", "setMonitorPollingInterval",
			"setNetworkConditions", "setNetworkConnection", "setOcrIgnoreCase", "setOcrTrainingFilePath",
			"setPickerValues", "setProjectBaseDirectory", "setRedToBlue", "setReportStatus", "setReporter",
			"setShowPassImageInReport", "setShowReport", "setSimCard", "setSpeed", "setTestStatus",
			"setWebAutoScroll", "shake", "startMonitor", "startMultiGesture", "startPerformanceTransaction",
			"startPerformanceTransactionForApplication", "startStepsGroup", "stopAudioPlay", "stopStepsGroup",
			"swipe", "switchToBrowserTab", "syncElements", "touchDown", "touchDownCoordinate", "touchMove",
			"touchMoveCoordinate", "touchUp", "verifyIn", "waitForAudioPlayEnd");
	private static final Set<String> FOUND = Set.of("pinch", "syncElements", "addTestProperty", "getNetworkConnection");
	private static final Set<String> TEXT_ARRAY = Set.of("findElements", "getAllValues", "getContextList",
			"getBrowserTabIdList", "getPickerValues", "getRunningApplications", "getSimCards", "getNVProfiles",
			"getDeviceSupportedLanguages", "getDeviceSupportedRegions");
	private static final Set<String> COUNT = Set.of("getElementCount", "getElementCountIn", "elementGetTableRowsCount");

	private final GridEndpoints grid;

	DeviceCommands(GridEndpoints grid) {
		this.grid = grid;
	}

	/** Runs a command of the session; failures are replies with status false. */
	Map<String, Object> run(GridSession session, String command, List<Object> args) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", true);
		try {
			if (session == null || !session.active || session.device == null) {
				throw new Failure("No device session; it was released or never reserved", "OPERATION_FAILURE");
			}
			synchronized (session) {
				run(session, session.device, command, new Args(args), reply);
			}
		} catch (Failure e) {
			fail(reply, e.getMessage(), e.cause);
		} catch (DeviceException e) {
			fail(reply, e.getMessage(), e.status == 400 ? "USER_INPUT_ERROR" : "OPERATION_FAILURE");
		} catch (RuntimeException e) {
			fail(reply, command + ": " + e, "USER_INPUT_ERROR");
		}
		return reply;
	}

	private static void fail(Map<String, Object> reply, String message, String cause) {
		reply.clear();
		reply.put("status", false);
		reply.put("errorMessage", message);
		reply.put("cause", cause);
	}

	private void run(GridSession s, StandinDevice d, String command, Args a, Map<String, Object> reply) {
		switch (command) {
		case "install":
		case "installWithCustomKeystore":
			d.install(cloudApp(s.caller.project.id, a.string(0)));
			reply.put("found", true);
			break;
		case "uninstall":
			reply.put("found", d.uninstall(installed(d, a.string(0)).packageName));
			break;
		case "launch":
		case "launchWithOptions":
			String target = a.string(0);
			if (target.startsWith("chrome:") || target.startsWith("safari:")) {
				d.openUrl(target.substring(target.indexOf(':') + 1));
			} else {
				d.launch(installed(d, target).packageName, a.size() > 2 && a.bool(2));
			}
			break;
		case "applicationClose":
			reply.put("found", d.getInstalled().stream().anyMatch(app -> matches(app, a.string(0))));
			break;
		case "closeAllApplications":
			d.pressKey("HOME");
			break;
		case "getInstalledApplications":
			reply.put("text", String.join("\n", d.getInstalled().stream().map(StandinApp::getName).toArray(String[]::new)));
			break;
		case "click":
			UiNode node = element(d, a.string(1), a.integer(2));
			for (int i = 0; i < Math.max(1, a.integer(3)); i++) {
				if (a.size() > 5) {
					d.click(node.x + a.integer(4), node.y + a.integer(5));
				} else {
					d.click(node);
				}
			}
			break;
		case "longClick":
			// A long click is only a plain click here, with no held press, unlike a real device,
			// where the press is held before it is released.
			d.click(element(d, a.string(1), a.integer(2)));
			break;
		case "clickCoordinate":
			for (int i = 0; i < Math.max(1, a.integer(2)); i++) {
				d.click(a.integer(0), a.integer(1));
			}
			break;
		case "elementSendText":
			d.click(element(d, a.string(1), a.integer(2)));
			d.type(a.string(3));
			break;
		case "sendText":
			d.type(a.string(0));
			break;
		case "elementGetText":
			reply.put("text", valueOf(element(d, a.string(1), a.integer(2)).text));
			break;
		case "elementGetProperty":
			JsonElement property = element(d, a.string(1), a.integer(2)).toJson(d.isAndroid()).get(a.string(3));
			reply.put("text", property == null || !property.isJsonPrimitive() ? "" : property.getAsString());
			break;
		case "getText":
			List<String> texts = new ArrayList<>();
			collectTexts(d.tree(), texts);
			reply.put("text", String.join("\n", texts));
			break;
		case "isElementFound":
			reply.put("found", find(d, a.string(1)).size() > (a.size() > 2 ? a.integer(2) : 0));
			break;
		case "waitForElement":
		case "waitForElementToVanish":
			boolean appear = command.equals("waitForElement");
			long end = System.currentTimeMillis() + a.integer(3);
			boolean found;
			while ((found = find(d, a.string(1)).size() > a.integer(2)) != appear && System.currentTimeMillis() < end) {
				sleep(200);
			}
			reply.put("found", found == appear);
			break;
		case "verifyElementFound":
			element(d, a.string(1), a.integer(2));
			break;
		case "verifyElementNotFound":
			if (find(d, a.string(1)).size() > a.integer(2)) {
				throw new Failure("Element '" + a.string(1) + "' was found", "OPERATION_FAILURE");
			}
			break;
		case "getElementCount":
			reply.put("count", find(d, a.string(1)).size());
			break;
		case "findElements":
			reply.put("textArray", find(d, locator(a.string(2), a.string(3))).stream().map(StandinDevice::xpathOf).toArray());
			break;
		case "getAllValues":
			reply.put("textArray", find(d, a.string(1)).stream().map(n -> n.toJson(d.isAndroid()).get(a.string(2)))
					.map(v -> v == null || !v.isJsonPrimitive() ? "" : v.getAsString()).toArray());
			break;
		case "getVisualDump":
			reply.put("text", d.dump().toString());
			break;
		case "capture":
			reply.put("outFile", s.putFile("capture.png", d.screenshot()));
			break;
		case "deviceAction":
			d.pressKey(a.string(0).trim().toUpperCase().replace(' ', '_'));
			break;
		case "getDeviceProperty":
			String value = s.properties.containsKey(a.string(0)) ? s.properties.get(a.string(0)) : d.getProperty(a.string(0));
			reply.put("text", valueOf(value));
			break;
		case "setProperty":
			s.properties.put(a.string(0), a.string(1));
			break;
		case "report":
			if (a.size() > 2) {
				file(s, a.string(0));
			}
			s.report(a.string(a.size() - 2), a.bool(a.size() - 1));
			break;
		case "simulateCapture":
		case "startAudioPlay":
			file(s, a.string(0));
			break;
		case "generateReport":
			reply.put("text", s.testName + "\n" + String.join("\n", s.getReports()));
			break;
		case "getDevicesInformation":
			reply.put("text", grid.devicesInformation());
			break;
		case "getConnectedDevices":
			reply.put("text", d.name);
			break;
		case "getDefaultTimeout":
		case "setDefaultTimeout":
			reply.put("timeout", s.defaultTimeout);
			if (command.startsWith("set")) {
				s.defaultTimeout = a.integer(0);
			}
			break;
		case "p2cx":
			reply.put("pixel", d.getWidth() * a.integer(0) / 100);
			break;
		case "p2cy":
			reply.put("pixel", d.getHeight() * a.integer(0) / 100);
			break;
		case "sleep":
			sleep(Math.min(a.integer(0), 60000));
			break;
		case "startLoggingDevice":
			s.logStart = d.getLog().size();
			s.captures.put("log", a.string(0));
			break;
		case "startCaptureNetworkDump":
			s.captures.put("network", a.string(0));
			break;
		case "startAudioRecording":
			s.captures.put("audio", a.string(0));
			break;
		case "stopLoggingDevice":
			List<String> log = d.getLog();
			fetch(s, reply, "log", String.join("\n", log.subList(Math.min(s.logStart, log.size()), log.size())).getBytes(StandardCharsets.UTF_8));
			break;
		case "stopCaptureNetworkDump":
			// The network capture file is always empty here, while a real capture holds the
			// traffic recorded between its start and stop commands.
			fetch(s, reply, "network", new byte[0]);
			break;
		case "stopAudioRecording":
			// The audio recording file is always empty here, while a real recording holds the
			// audio captured between its start and stop commands.
			fetch(s, reply, "audio", new byte[0]);
			break;
		case "getMonitorsData":
			// The monitor file holds only its header row here and no samples, unlike a real
			// device, which records CPU and memory readings over time.
			reply.put("remote-file", s.putFile(a.string(0), "time,cpu,memory\n".getBytes(StandardCharsets.UTF_8)));
			break;
		case "collectSupportData":
			reply.put("remote-file", s.putFile("support.zip", supportData(s, d)));
			break;
		case "isFoundIn":
			UiNode from = element(d, a.string(1), a.integer(2));
			String direction = a.string(3).toUpperCase();
			reply.put("found", find(d, a.string(5)).stream().anyMatch(n -> direction.equals("UP") ? n.y + n.height <= from.y
					: direction.equals("DOWN") ? n.y >= from.y + from.height
					: direction.equals("LEFT") ? n.x + n.width <= from.x : n.x >= from.x + from.width));
			break;
		case "elementListVisible":
			reply.put("found", find(d, a.string(1)).size() > a.integer(2));
			break;
		case "swipeWhileNotFound":
		case "elementSwipeWhileNotFound":
			int at = command.equals("swipeWhileNotFound") ? 0 : 2;
			List<UiNode> wanted = find(d, a.string(at + 4));
			boolean visible = wanted.size() > a.integer(at + 5);
			if (visible && a.bool(at + 8)) {
				d.click(wanted.get(a.integer(at + 5)));
			}
			reply.put("found", visible);
			break;
		default:
			if (!NO_MODEL.contains(command)) {
				throw new Failure("Unknown command '" + command + "'", "USER_INPUT_ERROR");
			}
			// no model of it on the stand-in device: it succeeds
			reply.put("text", "");
			if (FOUND.contains(command)) {
				reply.put("found", true);
			} else if (TEXT_ARRAY.contains(command)) {
				reply.put("textArray", new Object[0]);
			} else if (COUNT.contains(command)) {
				reply.put("count", 0);
			} else if (command.equals("getAvailableAgentPort")) {
				reply.put("port", 0);
			}
		}
	}

	// ---- applications

	/** An application of the project named "cloud:name[:version]" (or just its name). */
	StandinApp cloudApp(long projectId, String path) {
		String[] parts = (path.startsWith("cloud:") ? path.substring(6) : path).split(":");
		return grid.cloud.applications().stream()
				.filter(app -> app.projectId == projectId && matches(app, parts[0])
						&& (parts.length < 2 || app.version.equals(parts[1])))
				.max(Comparator.comparingLong(app -> app.createdAt))
				.orElseThrow(() -> new DeviceException(400, "Application '" + path + "' was not found in the cloud"));
	}

	private static StandinApp installed(StandinDevice d, String name) {
		String n = name.startsWith("cloud:") ? name.substring(6) : name;
		return d.getInstalled().stream().filter(app -> matches(app, n)).findFirst()
				.orElseThrow(() -> new Failure("Application '" + name + "' is not installed", "USER_INPUT_ERROR"));
	}

	private static boolean matches(StandinApp app, String name) {
		return name.equals(app.packageName) || name.equals(app.getName()) || name.equals(app.applicationName);
	}

	// ---- elements

	private static List<UiNode> find(StandinDevice d, String element) {
		return d.find(xpath(element));
	}

	private static UiNode element(StandinDevice d, String element, int index) {
		List<UiNode> nodes = find(d, element);
		if (index >= nodes.size()) {
			throw new Failure("Element '" + element + "' (index " + index + ") was not found", "ELEMENT_IDENTIFICATION");
		}
		return nodes.get(index);
	}

	private static String xpath(String element) {
		if (element.startsWith("xpath=")) {
			return element.substring(6);
		}
		if (element.startsWith("/") || element.startsWith("(")) {
			return element;
		}
		String l = literal(element);
		return "//*[@id=" + l + " or @text=" + l + " or @label=" + l + " or @value=" + l + "]";
	}

	static String locator(String by, String value) {
		switch (by.toLowerCase()) {
		case "xpath":
			return value;
		case "id":
			return "//*[@id=" + literal(value) + "]";
		case "class":
		case "classname":
			return "//*[@class=" + literal(value) + "]";
		default:
			return value;
		}
	}

	private static String literal(String s) {
		if (!s.contains("'")) {
			return "'" + s + "'";
		}
		return s.contains("\"") ? "concat('" + s.replace("'", "', \"'\", '") + "')" : "\"" + s + "\"";
	}

	private static void collectTexts(UiNode node, List<String> texts) {
		if (node.text != null && !node.text.isEmpty()) {
			texts.add(node.text);
		}
		node.children.forEach(c -> collectTexts(c, texts));
	}

	// ---- files

	private static byte[] file(GridSession s, String token) {
		byte[] content = s.getFile(token);
		if (content == null) {
			throw new Failure("No file " + token + " was uploaded to the session", "USER_INPUT_ERROR");
		}
		return content;
	}

	/** A stopped capture: the local path the client named when it started, and the file to fetch. */
	private static void fetch(GridSession s, Map<String, Object> reply, String capture, byte[] content) {
		String path = s.captures.remove(capture);
		if (path == null) {
			throw new Failure("No " + capture + " capture was started", "USER_INPUT_ERROR");
		}
		reply.put("client-file", path);
		reply.put("remote-file", s.putFile(capture + ".txt", content));
	}

	private static byte[] supportData(GridSession s, StandinDevice d) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("device_" + d.serial + ".log"));
			zip.write(String.join("\n", d.getLog()).getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("reports.txt"));
			zip.write(String.join("\n", s.getReports()).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new DeviceException(500, e.toString());
		}
		return bytes.toByteArray();
	}

	private static String valueOf(String s) {
		return s == null ? "" : s;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- arguments

	/**
	 * The arguments of a script call: "strings" (with \\ \n \t \r \" escapes), integers, true/false, and
	 * {k=v, ...} maps kept as text.
	 */
	static List<Object> parseArguments(String text) {
		List<Object> args = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == ',' || c == ' ') {
				i++;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
					char x = text.charAt(i);
					if (x == '\\' && i + 1 < text.length()) {
						x = text.charAt(++i);
						x = x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x;
					}
					sb.append(x);
				}
				if (i >= text.length()) {
					throw new IllegalArgumentException("unterminated string in " + text);
				}
				i++;
				args.add(sb.toString());
			} else {
				int end = c == '{' ? text.indexOf('}', i) + 1 : text.indexOf(',', i);
				end = end <= 0 ? text.length() : end;
				String token = text.substring(i, end).trim();
				args.add(token.equals("true") || token.equals("false") ? (Object) Boolean.valueOf(token)
						: token.matches("-?\\d+") ? (Object) Integer.valueOf(token) : token);
				i = end;
			}
		}
		return args;
	}

	/** The arguments of a command, read by position. */
	private static class Args {
		private final List<Object> list;

		Args(List<Object> list) {
			this.list = list;
		}

		int size() {
			return list.size();
		}

		private Object get(int i) {
			if (i >= list.size()) {
				throw new Failure("Missing argument " + (i + 1), "USER_INPUT_ERROR");
			}
			return list.get(i);
		}

		String string(int i) {
			return String.valueOf(get(i));
		}

		int integer(int i) {
			Object o = get(i);
			return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
		}

		boolean bool(int i) {
			return Boolean.parseBoolean(String.valueOf(get(i)));
		}
	}

	private static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String cause;

		Failure(String message, String cause) {
			super(message);
			this.cause = cause;
		}
	}
}

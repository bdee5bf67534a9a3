// Stand-in for the device cloud's WebDriver (Appium) endpoint: sessions on devices whose scripts run agent commands.
package com.torlelin.standin.grid;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.torlelin.standin.DeviceException;
import com.torlelin.standin.StandinApp;
import com.torlelin.standin.StandinCloud.Caller;
import com.torlelin.standin.StandinDevice;
import com.torlelin.standin.UiNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * /wd/hub/session (W3C): a new session reserves a device for the capabilities "accessKey" (or "username",
 * "password", "projectName") and "deviceQuery" (or "udid", or "platformName"); it installs the application that
 * "app" names ("cloud:name", of the caller's project) and launches the one that "appPackage" or "bundleId" names.
 * Its capabilities give "ehmUrl", where the session's files are. POST /session/{id}/execute/sync (or /execute)
 * with the script seetest:client.&lt;command&gt;(&lt;arguments&gt;) runs the command on the device and answers
 * its reply as a JSON text; the script "mobile: pressButton" presses a device key. Elements are found by XPath or
 * id on the device's UI tree and act on it (click, value, text); touch/perform, actions (keys) and
 * appium/device/press_keycode act on the device. A session starts on the screen the device shows. DELETE
 * /session/{id} ends the session: the device goes to its home screen unless "dontGoHomeOnQuit" is "true", and it is
 * released unless its user held it before.
 */
class WebDriverEndpoint {

	private static final String SCRIPT_PREFIX = "seetest:client.";
	private static final String ELEMENT = "element-6066-11e4-a52e-4f735466cecf";
	private static final Map<Integer, String> KEYCODES = Map.of(3, "HOME", 4, "BACK", 26, "POWER", 187, "RECENT_APPS");
	private final GridEndpoints grid;
	/** The XPath of each found element, by element id ("<session id>_<n>"). */
	private final Map<String, String> elements = new ConcurrentHashMap<>();
	private final AtomicInteger elementCount = new AtomicInteger();

	WebDriverEndpoint(GridEndpoints grid) {
		this.grid = grid;
	}

	void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring("/wd/hub/".length()).split("/");
		String method = ex.getRequestMethod();
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
			if (p.length == 1 && p[0].equals("session") && method.equals("POST")) {
				reply(ex, 200, newSession(json));
				return;
			}
			GridSession session = p.length > 1 && p[0].equals("session") ? grid.sessions.get(p[1]) : null;
			if (session == null || !session.active) {
				throw new WebDriverError(404, "invalid session id", "No active session " + (p.length > 1 ? p[1] : ""));
			}
			String elementId = p.length == 5 && p[2].equals("element") ? p[3] : null;
			String command = method + " " + (elementId != null ? "element/" + p[4]
					: String.join("/", Arrays.asList(p).subList(Math.min(2, p.length), p.length)));
			StandinDevice d = session.device;
			JsonElement value = JsonNull.INSTANCE;
			synchronized (session) {
				switch (command) {
				case "DELETE ":
					if (session.goHomeOnQuit) {
						d.pressKey("HOME");
					}
					session.end();
					grid.sessions.remove(session.id);
					elements.keySet().removeIf(id -> id.startsWith(session.id + "_"));
					break;
				case "POST element":
					String using = json.get("using").getAsString(), selector = json.get("value").getAsString();
					List<UiNode> found = d.find(DeviceCommands.locator(using, selector));
					if (found.isEmpty()) {
						throw new WebDriverError(404, "no such element", "No element found by " + using + " " + selector);
					}
					String id = session.id + "_" + elementCount.incrementAndGet();
					elements.put(id, StandinDevice.xpathOf(found.get(0)));
					value = new JsonObject();
					value.getAsJsonObject().addProperty(ELEMENT, id);
					break;
				case "POST element/click":
					d.click(element(session, elementId));
					break;
				case "POST element/value":
					UiNode field = element(session, elementId);
					if (!field.isTextField()) {
						throw new WebDriverError(400, "element not interactable", "Element " + elementId + " is no text field");
					}
					d.click(field);
					d.type(json.has("text") ? json.get("text").getAsString()
							: String.join("", GridEndpoints.GSON.fromJson(json.get("value"), String[].class)));
					break;
				case "GET element/text":
					String text = element(session, elementId).text;
					value = GridEndpoints.GSON.toJsonTree(text == null ? "" : text);
					break;
				case "POST actions":
					for (JsonElement source : json.getAsJsonArray("actions")) {
						if (!source.getAsJsonObject().get("type").getAsString().equals("key")) {
							throw new WebDriverError(500, "unsupported operation", "Only key actions are supported");
						}
						for (JsonElement action : source.getAsJsonObject().getAsJsonArray("actions")) {
							if (action.getAsJsonObject().get("type").getAsString().equals("keyDown")) {
								d.type(action.getAsJsonObject().get("value").getAsString());
							}
						}
					}
					break;
				case "POST touch/perform":
					touch(d, json);
					break;
				case "POST appium/device/press_keycode":
					int keycode = json.get("keycode").getAsInt();
					if (!KEYCODES.containsKey(keycode)) {
						throw new WebDriverError(400, "invalid argument", "Key code " + keycode + " is not supported");
					}
					d.pressKey(KEYCODES.get(keycode));
					break;
				case "POST execute":
				case "POST execute/sync":
					value = execute(session, json);
					break;
				default:
					throw new WebDriverError(404, "unknown command", "Unsupported command " + method + " " + String.join("/", p));
				}
			}
			reply(ex, 200, value);
		} catch (WebDriverError e) {
			reply(ex, e.status, error(e.error, e.getMessage()));
		} catch (DeviceException e) {
			reply(ex, e.status == 401 || e.status == 400 ? e.status : 500, error(p.length == 1 ? "session not created"
					: e.status == 400 ? "invalid argument" : "unknown error", e.getMessage()));
		} catch (RuntimeException e) {
			reply(ex, 400, error("invalid argument", e.toString()));
		}
	}

	/** The element of the id on the device's current UI tree. */
	private UiNode element(GridSession session, String id) {
		String xpath = elements.get(id);
		if (xpath == null || !id.startsWith(session.id + "_")) {
			throw new WebDriverError(404, "no such element", "No element " + id);
		}
		List<UiNode> nodes = session.device.find(xpath);
		if (nodes.isEmpty()) {
			throw new WebDriverError(404, "stale element reference", "Element " + id + " is no longer on the screen");
		}
		return nodes.get(0);
	}

	/** Taps (tap, or press and release) a point; a press moved to another point scrolls by the distance. */
	private static void touch(StandinDevice d, JsonObject json) {
		int x = 0, y = 0;
		boolean moved = false;
		for (JsonElement e : json.getAsJsonArray("actions")) {
			String action = e.getAsJsonObject().get("action").getAsString();
			JsonObject o = e.getAsJsonObject().has("options") ? e.getAsJsonObject().getAsJsonObject("options") : new JsonObject();
			int nx = o.has("x") ? o.get("x").getAsInt() : x, ny = o.has("y") ? o.get("y").getAsInt() : y;
			switch (action) {
			case "tap":
				d.click(nx, ny);
				break;
			case "press":
			case "longPress":
				moved = false;
				break;
			case "moveTo":
				d.scroll(y - ny);
				moved = true;
				break;
			case "release":
				if (!moved) {
					d.click(x, y);
				}
				break;
			case "wait":
				break;
			default:
				throw new WebDriverError(500, "unsupported operation", "Unsupported touch action " + action);
			}
			x = nx;
			y = ny;
		}
	}

	/** A seetest:client script answers the command's reply as a JSON text; "mobile: pressButton" presses a key. */
	private JsonElement execute(GridSession session, JsonObject json) {
		String script = json.get("script").getAsString();
		if (script.equals("mobile: pressButton")) {
			session.device.pressKey(json.getAsJsonArray("args").get(0).getAsJsonObject().get("name").getAsString()
					.toUpperCase());
			return JsonNull.INSTANCE;
		}
		if (!script.startsWith(SCRIPT_PREFIX) || !script.endsWith(")") || script.indexOf('(') < 0) {
			throw new WebDriverError(500, "javascript error", "Unsupported script: " + script);
		}
		String name = script.substring(SCRIPT_PREFIX.length(), script.indexOf('('));
		List<Object> args = DeviceCommands.parseArguments(script.substring(script.indexOf('(') + 1, script.length() - 1));
		Map<String, Object> result = grid.commands.run(session, name, args);
		return GridEndpoints.GSON.toJsonTree(GridEndpoints.GSON.toJson(result));
	}

	/** Reserves a device that matches the capabilities and is available or held by their user. */
	private JsonObject newSession(JsonObject body) {
		JsonObject caps = new JsonObject();
		merge(caps, body.getAsJsonObject("desiredCapabilities"));
		JsonObject w3c = body.getAsJsonObject("capabilities");
		if (w3c != null) {
			merge(caps, w3c.getAsJsonObject("alwaysMatch"));
			if (w3c.has("firstMatch") && w3c.getAsJsonArray("firstMatch").size() > 0) {
				merge(caps, w3c.getAsJsonArray("firstMatch").get(0).getAsJsonObject());
			}
		}
		Caller caller = caps.has("accessKey") ? grid.cloud.byAccessKey(caps.get("accessKey").getAsString())
				: grid.byPassword(string(caps, "username"), string(caps, "password"), string(caps, "projectName"));
		String query = caps.has("deviceQuery") ? caps.get("deviceQuery").getAsString()
				: caps.has("udid") ? "@serialnumber='" + caps.get("udid").getAsString() + "'"
				: caps.has("platformName") ? "@os='" + caps.get("platformName").getAsString().toLowerCase() + "'" : "";
		// as an Appium server does: the session installs the "app" it names and launches "appPackage" (or "bundleId")
		StandinApp app = caps.has("app") ? grid.commands.cloudApp(caller.project.id, string(caps, "app")) : null;
		String launch = caps.has("appPackage") ? string(caps, "appPackage") : string(caps, "bundleId");
		GridSession session;
		synchronized (grid) {
			List<StandinDevice> matching = grid.cloud.query(query);
			if (matching.isEmpty()) {
				throw new DeviceException(404, "No device matches the query " + query);
			}
			StandinDevice device = matching.stream().filter(d -> d.getStatus() == StandinDevice.Status.AVAILABLE
					|| caller.user.name.equals(d.getHolder())).findFirst()
					.orElseThrow(() -> new DeviceException(409, "No available device matches the query " + query));
			if (launch != null && (app == null || !app.packageName.equals(launch))
					&& device.getInstalled().stream().noneMatch(a -> a.packageName.equals(launch))) {
				throw new DeviceException(400, "Application " + launch + " is not installed on " + device.name);
			}
			// a device its user held before (as in the IDE) stays held when the session ends
			session = new GridSession(caller, string(caps, "testName"), device.getStatus() == StandinDevice.Status.AVAILABLE);
			session.device = device;
			device.lock(caller.user.name);
			session.goHomeOnQuit = !"true".equals(string(caps, "dontGoHomeOnQuit"));
			if (app != null) {
				device.install(app);
			}
			if (launch != null) {
				device.launch(launch, !"true".equals(string(caps, "noReset")));
			}
			grid.sessions.put(session.id, session);
		}
		caps.remove("accessKey");
		caps.remove("password");
		caps.addProperty("ehmUrl", grid.url + GridEndpoints.EHM_PREFIX);
		caps.addProperty("udid", session.device.serial);
		caps.addProperty("deviceName", session.device.name);
		caps.addProperty("platformName", session.device.os);
		JsonObject value = new JsonObject();
		value.addProperty("sessionId", session.id);
		value.add("capabilities", caps);
		return value;
	}

	private static void merge(JsonObject into, JsonObject from) {
		if (from != null) {
			// vendor prefixes ("appium:udid") name the same capabilities
			from.entrySet().forEach(e -> into.add(e.getKey().substring(e.getKey().indexOf(':') + 1), e.getValue()));
		}
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : null;
	}

	private static JsonObject error(String error, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", error);
		o.addProperty("message", message);
		o.addProperty("stacktrace", "");
		return o;
	}

	private static void reply(HttpExchange ex, int status, JsonElement value) throws IOException {
		JsonObject o = new JsonObject();
		o.add("value", value);
		GridEndpoints.send(ex, status, "application/json; charset=utf-8",
				GridEndpoints.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static class WebDriverError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String error;

		WebDriverError(int status, String error, String message) {
			super(message);
			this.status = status;
			this.error = error;
		}
	}
}

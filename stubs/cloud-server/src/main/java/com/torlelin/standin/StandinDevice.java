// Stand-in for a device of the device cloud: its state, screen, UI tree and recording.
package com.torlelin.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A stand-in device. Its screen is drawn from a UI tree of what is in front: the home screen, an installed
 * application (a label, a text field and a button), the browser or the recent apps. Touches, typed text and
 * device keys change it. All methods are synchronized: the HTTP threads share it.
 */
public class StandinDevice {

	public enum Status {
		AVAILABLE, IN_USE, CLEANUP
	}

	static final long RESERVATION_MS = 30 * 60 * 1000L;
	static final long CLEANUP_MS = 2000L;

	// settings
	public int id;
	public String serial, name, os, osVersion, model, manufacturer, category;

	private transient Status status = Status.AVAILABLE;
	private transient String holder;
	private transient long reservationEnd, cleanupUntil;
	private transient Map<String, StandinApp> installed = new LinkedHashMap<>();
	private transient Deque<String> screens = new ArrayDeque<>(List.of("home"));
	private transient LinkedList<String> recent = new LinkedList<>();
	private transient Map<String, String[]> appState = new HashMap<>();
	private transient String focusedId;
	/** What the focused field holds is selected: the next key replaces it (a tapped browser URL field). */
	private transient boolean selected;
	private transient boolean screenOn = true, locked, landscape;
	private transient int frame, scrollY;
	private transient List<JsonObject> events = new ArrayList<>();
	private transient List<JsonObject> recording;
	private transient List<String> log = new ArrayList<>();

	public boolean isAndroid() {
		return "ANDROID".equals(os);
	}

	// ---- status and holder

	public synchronized Status getStatus() {
		checkTimes();
		return status;
	}

	public synchronized String getHolder() {
		checkTimes();
		return holder;
	}

	public synchronized long getReservationEnd() {
		checkTimes();
		return reservationEnd;
	}

	private void checkTimes() {
		long now = System.currentTimeMillis();
		if (status == Status.IN_USE && now >= reservationEnd) {
			addEvent("CLOSE", "code", 4001, "reason", "reservation ended");
			startCleanup();
		}
		if (status == Status.CLEANUP && now >= cleanupUntil) {
			status = Status.AVAILABLE;
			logLine("cleanup done");
		}
	}

	/** Reserves the device for the user; a device another user holds, or one in cleanup, cannot be locked. */
	public synchronized void lock(String user) {
		checkTimes();
		if (status == Status.CLEANUP || (status == Status.IN_USE && !user.equals(holder))) {
			throw new DeviceException(409, "cannot lock device for execution.");
		}
		status = Status.IN_USE;
		holder = user;
		reservationEnd = System.currentTimeMillis() + RESERVATION_MS;
		logLine("locked by " + user);
	}

	public synchronized void release() {
		checkTimes();
		if (status == Status.IN_USE) {
			addEvent("CLOSE", "code", 1000, "reason", "device released");
			startCleanup();
		}
	}

	private void startCleanup() {
		logLine("released by " + holder);
		status = Status.CLEANUP;
		holder = null;
		reservationEnd = 0;
		cleanupUntil = System.currentTimeMillis() + CLEANUP_MS;
		recording = null;
		screens.clear();
		screens.push("home");
		appState.clear();
		recent.clear();
		focusedId = null;
		screenOn = true;
		locked = landscape = false;
		frame++;
	}

	/** Extends the reservation of the holder; returns the new end. */
	public synchronized long extendReservation() {
		checkTimes();
		if (status != Status.IN_USE) {
			throw new DeviceException(409, "device is not reserved");
		}
		reservationEnd += RESERVATION_MS;
		logLine("reservation extended");
		return reservationEnd;
	}

	// ---- queries and properties

	public String getProperty(String property) {
		switch (property) {
		case "device.os":
			return os;
		case "device.sn":
			return serial;
		case "device.model":
			return model;
		case "device.name":
			return name;
		case "device.version":
			return osVersion;
		case "device.manufacturer":
			return manufacturer;
		case "device.category":
			return category;
		case "device.screensize":
			return getWidth() + "x" + getHeight();
		default:
			return null;
		}
	}

	/** Whether the device matches a device query such as {@code @serialnumber='X' and @os='android'}. */
	public boolean matches(String query) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element e = doc.createElement("device");
			e.setAttribute("serialnumber", serial);
			e.setAttribute("name", name);
			e.setAttribute("os", os.toLowerCase());
			e.setAttribute("version", osVersion);
			e.setAttribute("model", model);
			e.setAttribute("manufacturer", manufacturer);
			e.setAttribute("category", category.toLowerCase());
			e.setAttribute("id", String.valueOf(id));
			doc.appendChild(e);
			return (Boolean) XPathFactory.newInstance().newXPath().evaluate("boolean(/device[" + query + "])", doc,
					XPathConstants.BOOLEAN);
		} catch (Exception ex) {
			throw new DeviceException(400, "bad device query: " + query);
		}
	}

	// ---- applications

	public synchronized void install(StandinApp app) {
		installed.put(app.packageName, app);
		appState.remove(app.packageName);
		frame++;
		addEvent("APP_INSTALL", "result", app.applicationName + " " + app.version + " installed");
		logLine("installed " + app.packageName);
	}

	public synchronized boolean uninstall(String packageName) {
		if (installed.remove(packageName) == null) {
			return false;
		}
		screens.removeIf(s -> s.equals("app:" + packageName));
		if (screens.isEmpty()) {
			screens.push("home");
		}
		recent.remove(packageName);
		frame++;
		logLine("uninstalled " + packageName);
		return true;
	}

	public synchronized List<StandinApp> getInstalled() {
		return new ArrayList<>(installed.values());
	}

	/** Brings an installed application to the front; reset clears what was typed into it. */
	public synchronized void launch(String packageName, boolean reset) {
		StandinApp app = installed.get(packageName);
		if (app == null) {
			throw new DeviceException(404, "application " + packageName + " is not installed");
		}
		if (reset) {
			appState.remove(packageName);
		}
		recent.remove(packageName);
		recent.addFirst(packageName);
		show("app:" + packageName);
		addEvent("COMMAND", "content", "launch " + packageName);
	}

	public synchronized void openUrl(String url) {
		appState.put("browser", new String[] { url, url });
		show("browser");
		addEvent("COMMAND", "content", "open " + url);
	}

	private void show(String screen) {
		screens.remove(screen);
		screens.push(screen);
		focusedId = null;
		scrollY = 0;
		screenOn = true;
		frame++;
	}

	// ---- UI tree

	public int getWidth() {
		int w = isAndroid() ? 360 : 375, h = isAndroid() ? 640 : 667;
		return landscape ? h : w;
	}

	public int getHeight() {
		int w = isAndroid() ? 360 : 375, h = isAndroid() ? 640 : 667;
		return landscape ? w : h;
	}

	private String cls(String kind) {
		if (isAndroid()) {
			return "android.widget." + kind;
		}
		switch (kind) {
		case "FrameLayout":
			return "XCUIElementTypeApplication";
		case "TextView":
			return "XCUIElementTypeStaticText";
		case "EditText":
			return "XCUIElementTypeTextField";
		default:
			return "XCUIElementType" + kind;
		}
	}

	private UiNode node(String id, String kind, String text, int row) {
		UiNode n = new UiNode(id, cls(kind), cls(kind), text, 20, 60 + row * 60 - scrollY, getWidth() - 40, 48);
		n.focused = id != null && id.equals(focusedId);
		return n;
	}

	/** The UI tree of what is in front now. */
	public synchronized UiNode tree() {
		UiNode root = new UiNode(null, cls("FrameLayout"), cls("FrameLayout"), null, 0, 0, getWidth(), getHeight());
		if (!screenOn) {
			return root;
		}
		if (locked) {
			return root.add(node("lock", "TextView", "Locked", 0));
		}
		String screen = screens.peek();
		int row = 0;
		if (screen.equals("home")) {
			root.add(node("title", "TextView", name, row++));
			for (StandinApp app : installed.values()) {
				root.add(node("icon_" + app.packageName, "Button", app.applicationName, row++));
			}
			root.add(node("icon_browser", "Button", "Browser", row));
		} else if (screen.equals("recents")) {
			root.add(node("title", "TextView", "Recent apps", row++));
			for (String pkg : recent) {
				root.add(node("recent_" + pkg, "Button", installed.get(pkg).applicationName, row++));
			}
		} else if (screen.equals("browser")) {
			String[] s = appState.computeIfAbsent("browser", k -> new String[] { "", "" });
			root.add(node("url", "EditText", s[0], row++));
			root.add(node("go", "Button", "Go", row++));
			root.add(node("page", "TextView", s[1].isEmpty() ? "Blank page" : "Page: " + s[1], row));
		} else {
			String pkg = screen.substring(4);
			String[] s = appState.computeIfAbsent(pkg, k -> new String[] { "", installed.get(pkg).applicationName });
			root.add(node("label", "TextView", s[1], row++));
			root.add(node("input", "EditText", s[0], row++));
			root.add(node("submit", "Button", "Submit", row));
		}
		return root;
	}

	/** The dump of the UI tree as the dump JSON contract gives it. */
	public JsonObject dump() {
		return tree().toJson(isAndroid());
	}

	/** The elements of the current UI tree that an XPath selects. */
	public List<UiNode> find(String xpath) {
		UiNode root = tree();
		List<UiNode> result = new ArrayList<>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc, root.toJson(isAndroid()), root));
			NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc,
					XPathConstants.NODESET);
			for (int i = 0; i < list.getLength(); i++) {
				result.add((UiNode) list.item(i).getUserData("node"));
			}
		} catch (XPathExpressionException e) {
			throw new DeviceException(400, "bad XPath: " + xpath);
		} catch (Exception e) {
			throw new DeviceException(500, e.toString());
		}
		return result;
	}

	private static Element toElement(Document doc, JsonObject json, UiNode node) {
		Element e = doc.createElement(node.nodeName);
		e.setUserData("node", node, null);
		json.entrySet().forEach(en -> {
			if (en.getValue().isJsonPrimitive()) {
				e.setAttribute(en.getKey(), en.getValue().getAsString());
			}
		});
		JsonArray children = json.getAsJsonArray("children");
		for (int i = 0; i < node.children.size(); i++) {
			e.appendChild(toElement(doc, children.get(i).getAsJsonObject(), node.children.get(i)));
		}
		return e;
	}

	/** An XPath that selects the element. */
	public static String xpathOf(UiNode node) {
		if (node.id != null) {
			return "//*[@id='" + node.id + "']";
		}
		return node.parent == null ? "/" + node.nodeName : xpathOf(node.parent) + "/" + node.nodeName;
	}

	// ---- input

	/** A touch at a point of the screen. */
	public synchronized void click(int x, int y) {
		UiNode hit = tree().at(x, y);
		if (hit != null) {
			click(hit);
		}
	}

	/** A touch on an element of the current tree. */
	public synchronized void click(UiNode n) {
		record("CLICK", n, null, null);
		String id = n.id == null ? "" : n.id;
		String screen = screens.peek();
		if (n.isTextField()) {
			focusedId = id;
			selected = id.equals("url");
		} else if (id.equals("icon_browser")) {
			show("browser");
		} else if (id.startsWith("icon_")) {
			launch(id.substring(5), false);
		} else if (id.startsWith("recent_")) {
			launch(id.substring(7), false);
		} else if (id.equals("go")) {
			String[] s = appState.get("browser");
			s[1] = s[0];
		} else if (id.equals("submit")) {
			String[] s = appState.get(screen.substring(4));
			s[1] = s[0].isEmpty() ? "Hello" : "Hello, " + s[0];
		} else {
			focusedId = null;
		}
		frame++;
	}

	/**
	 * Types text into the focused field ('\b' deletes); without a focused field the text goes nowhere. A key with
	 * no character (0: Shift, Ctrl, Alt) types nothing.
	 */
	public synchronized void type(String text) {
		text = text.replace("\0", "");
		if (text.isEmpty()) {
			return;
		}
		UiNode field = focusedId == null ? null : find("//*[@id='" + focusedId + "']").stream().findFirst().orElse(null);
		record(field == null ? "SEND_KEYS" : "SEND_KEYS_TO", field, "text", text);
		if (field == null) {
			return;
		}
		String screen = screens.peek();
		String[] s = appState.get(screen.startsWith("app:") ? screen.substring(4) : screen);
		if (selected) {
			s[0] = "";
			selected = false;
		}
		for (char c : text.toCharArray()) {
			if (c == '\b') {
				s[0] = s[0].isEmpty() ? "" : s[0].substring(0, s[0].length() - 1);
			} else if (c >= ' ') {
				s[0] += c;
			}
		}
		frame++;
	}

	/** Scrolls what is in front by dy pixels (positive: the content moves up), within its height. */
	public synchronized void scroll(int dy) {
		int rows = tree().children.size();
		int max = Math.max(0, 60 + rows * 60 - getHeight());
		int y = Math.max(0, Math.min(max, scrollY + dy));
		if (y != scrollY) {
			scrollY = y;
			frame++;
		}
	}

	/** A device key: HOME, BACK, RECENT_APPS, POWER, UNLOCK, CHANGE_ORIENTATION (also ROTATE). */
	public synchronized void pressKey(String key) {
		record("DEVICE_ACTION", null, "action", key);
		switch (key) {
		case "HOME":
			screens.clear();
			screens.push("home");
			break;
		case "BACK":
			if (screens.size() > 1) {
				screens.pop();
			}
			break;
		case "RECENT_APPS":
			show("recents");
			break;
		case "POWER":
			screenOn = !screenOn;
			locked = true;
			break;
		case "UNLOCK":
			screenOn = true;
			locked = false;
			break;
		case "CHANGE_ORIENTATION":
		case "ROTATE":
			landscape = !landscape;
			break;
		default:
			throw new DeviceException(400, "unknown key " + key);
		}
		focusedId = null;
		scrollY = 0;
		frame++;
	}

	/** The screen as a PNG image. */
	public byte[] screenshot() {
		UiNode root;
		int w, h;
		synchronized (this) {
			root = tree();
			w = getWidth();
			h = getHeight();
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(screenOn ? Color.WHITE : Color.BLACK);
		g.fillRect(0, 0, w, h);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
		for (UiNode n : root.children) {
			if (n.isTextField()) {
				g.setColor(Color.DARK_GRAY);
				g.drawRect(n.x, n.y, n.width, n.height);
			} else if (n.isClickable()) {
				g.setColor(new Color(0x3070c0));
				g.fillRoundRect(n.x, n.y, n.width, n.height, 12, 12);
			}
			g.setColor(n.isClickable() && !n.isTextField() ? Color.WHITE : Color.BLACK);
			if (n.text != null) {
				g.drawString(n.text, n.x + 10, n.y + n.height / 2 + 6);
			}
		}
		g.dispose();
		return png(img);
	}

	/** The image as PNG bytes. */
	static byte[] png(BufferedImage img) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new DeviceException(500, e.toString());
		}
		return out.toByteArray();
	}

	/** Changes with every change of the screen. */
	public synchronized int getFrame() {
		return frame;
	}

	// ---- recording and events

	public synchronized void startRecording() {
		recording = new ArrayList<>();
	}

	/** Stops recording; returns the recorded commands. */
	public synchronized List<JsonObject> stopRecording() {
		List<JsonObject> r = getRecording();
		recording = null;
		return r;
	}

	public synchronized List<JsonObject> getRecording() {
		return recording == null ? new ArrayList<>() : new ArrayList<>(recording);
	}

	private void record(String command, UiNode element, String argument, String value) {
		if (recording == null) {
			return;
		}
		JsonObject last = recording.isEmpty() ? null : recording.get(recording.size() - 1);
		JsonObject elem = null;
		if (element != null) {
			elem = new JsonObject();
			JsonObject ident = new JsonObject();
			ident.addProperty("ElementIdentifier", xpathOf(element));
			ident.addProperty("Context", "NATIVE");
			elem.add("ident", ident);
			elem.addProperty("handle", element.id == null ? element.nodeName : element.id);
		}
		if ("text".equals(argument) && last != null && last.get("command").getAsString().equals(command)
				&& String.valueOf(last.get("element")).equals(String.valueOf(elem))) {
			// typing goes on in the same field: one command
			JsonObject args = last.getAsJsonObject("arguments");
			args.addProperty("text", args.get("text").getAsString() + value);
			return;
		}
		JsonObject c = new JsonObject();
		c.addProperty("command", command);
		JsonObject args = new JsonObject();
		if (argument != null) {
			args.addProperty(argument, value);
		}
		c.add("arguments", args);
		if (elem != null) {
			c.add("element", elem);
		}
		recording.add(c);
		addEvent("COMMAND", "content", command + (value == null ? "" : " " + value)
				+ (element == null ? "" : " " + xpathOf(element)));
	}

	private void addEvent(String type, Object... keyValues) {
		JsonObject e = new JsonObject();
		e.addProperty("seq", events.size());
		e.addProperty("type", type);
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			if (v instanceof Number) {
				e.addProperty((String) keyValues[i], (Number) v);
			} else {
				e.addProperty((String) keyValues[i], String.valueOf(v));
			}
		}
		events.add(e);
	}

	/** The events since a sequence number (messages to the session's listeners). */
	public synchronized List<JsonObject> eventsSince(int seq) {
		checkTimes();
		return new ArrayList<>(events.subList(Math.min(Math.max(seq, 0), events.size()), events.size()));
	}

	public synchronized int nextEventSeq() {
		return events.size();
	}

	private void logLine(String line) {
		log.add(System.currentTimeMillis() + " " + serial + " " + line);
	}

	public synchronized List<String> getLog() {
		return new ArrayList<>(log);
	}
}

// Stand-in for the maker's recorder code translation: recorded commands as Java for Appium or SeeTestClient.
package com.torlelin.cloud.v2.recorder.translate;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Java for Appium java-client 7 on Selenium 3.141.59, the session opened at the cloud's "/wd/hub"; with the
 * SeeTestClient driver the commands go through a SeeTestClient over that session. The session variable is "driver",
 * the client "client"; code run from the IDE shares only "driver" between runs.
 */
public class Translator {

	static final String BY = "org.openqa.selenium.By"; //$NON-NLS-1$
	static final String WEB_ELEMENT = "org.openqa.selenium.WebElement"; //$NON-NLS-1$
	static final String CAPABILITIES = "org.openqa.selenium.remote.DesiredCapabilities"; //$NON-NLS-1$
	static final String URL = "java.net.URL"; //$NON-NLS-1$
	static final String CLIENT = "com.torlelin.appium.SeeTestClient"; //$NON-NLS-1$
	private static final String ACTIONS = "org.openqa.selenium.interactions.Actions"; //$NON-NLS-1$
	private static final String POINT = "io.appium.java_client.touch.offset.PointOption"; //$NON-NLS-1$
	private static final String WAIT = "io.appium.java_client.touch.WaitOptions"; //$NON-NLS-1$
	private static final String DURATION = "java.time.Duration"; //$NON-NLS-1$
	private static final String KEY_EVENT = "io.appium.java_client.android.nativekey.KeyEvent"; //$NON-NLS-1$
	private static final String ANDROID_KEY = "io.appium.java_client.android.nativekey.AndroidKey"; //$NON-NLS-1$
	private static final String COLLECTIONS = "java.util.Collections"; //$NON-NLS-1$

	private static final Map<String, String> ANDROID_KEYS = new HashMap<>();
	private static final Map<String, String> IOS_BUTTONS = new HashMap<>();

	static {
		for (String[] key : new String[][] { { "home", "HOME" }, { "back", "BACK" }, { "menu", "MENU" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				{ "enter", "ENTER" }, { "volume up", "VOLUME_UP" }, { "volume down", "VOLUME_DOWN" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				{ "recent apps", "APP_SWITCH" }, { "power", "POWER" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			ANDROID_KEYS.put(key[0], key[1]);
		}
		IOS_BUTTONS.put("home", "home"); //$NON-NLS-1$ //$NON-NLS-2$
		IOS_BUTTONS.put("volume up", "volumeup"); //$NON-NLS-1$ //$NON-NLS-2$
		IOS_BUTTONS.put("volume down", "volumedown"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final CodeContext context;

	Translator(CodeContext context) {
		this.context = context;
	}

	/**
	 * The statements of the commands. In the test-run context they open the session with the capabilities on the
	 * device of "deviceQuery", or else of the snippet variable deviceSerialNumber, and close it at the end; the
	 * variables url and accessKey name the cloud.
	 */
	public String translateCommandList(Map<String, String> capabilities, List<RecordedCommand> commands, Device.OS os) {
		StringBuilder code = new StringBuilder();
		Set<String> imports = new TreeSet<>();
		if (!context.isTestRun()) {
			appendCommands(code, "", commands, os, imports); //$NON-NLS-1$
			return code.toString();
		}
		code.append("DesiredCapabilities dc = new DesiredCapabilities();\n"); //$NON-NLS-1$
		String deviceQuery = capabilities.containsKey("deviceQuery") ? null //$NON-NLS-1$
				: "\"@serialnumber='\" + deviceSerialNumber + \"'\""; //$NON-NLS-1$
		appendSession(code, "", capabilities, "accessKey", deviceQuery, "url.replaceAll(\"/+$\", \"\") + \"/wd/hub\"", os, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"SeeTestClient client"); //$NON-NLS-1$
		code.append("try {\n"); //$NON-NLS-1$
		appendCommands(code, "\t", commands, os, imports); //$NON-NLS-1$
		code.append("} finally {\n\tdriver.quit();\n}\n"); //$NON-NLS-1$
		return code.toString();
	}

	/** The imports the statements of {@link #translateCommandList} need on the OS (a Device.OS name). */
	public List<String> getDependencies(String os) {
		Device.OS deviceOs = toOs(os);
		List<String> imports = new ArrayList<>(Arrays.asList(driverClass(deviceOs), touchActionClass(deviceOs), BY,
				WEB_ELEMENT, CAPABILITIES, ACTIONS, POINT, WAIT, DURATION, URL, COLLECTIONS));
		if (deviceOs == Device.OS.ANDROID) {
			imports.add(KEY_EVENT);
			imports.add(ANDROID_KEY);
		}
		if (context.getDriver() == CodeContext.Driver.SEETEST_CLIENT) {
			imports.add(CLIENT);
		}
		return imports;
	}

	/** The variables the statements share, each {type, name, initializer}: the session "driver". */
	public List<String[]> getGlobalVariables(String os) {
		return Collections.singletonList(
				new String[] { driverClass(toOs(os)) + "<" + WEB_ELEMENT + ">", "driver", "null" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** Without an OS the code is for Android. */
	static Device.OS toOs(String os) {
		return os == null || !Device.OS.IOS.name().equals(os) ? Device.OS.ANDROID : Device.OS.IOS;
	}

	static String driverClass(Device.OS os) {
		return os == Device.OS.IOS ? "io.appium.java_client.ios.IOSDriver" //$NON-NLS-1$
				: "io.appium.java_client.android.AndroidDriver"; //$NON-NLS-1$
	}

	private static String touchActionClass(Device.OS os) {
		return os == Device.OS.IOS ? "io.appium.java_client.ios.IOSTouchAction" //$NON-NLS-1$
				: "io.appium.java_client.android.AndroidTouchAction"; //$NON-NLS-1$
	}

	static String simpleName(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * Sets the capabilities on "dc" and opens the session; a null deviceQuery takes the one of the capabilities. The
	 * client, when the context's driver is SeeTestClient, is assigned to the given declaration.
	 */
	void appendSession(StringBuilder code, String indent, Map<String, String> capabilities, String accessKey,
			String deviceQuery, String sessionUrl, Device.OS os, String client) {
		code.append(indent).append("dc.setCapability(\"accessKey\", ").append(accessKey).append(");\n"); //$NON-NLS-1$ //$NON-NLS-2$
		if (deviceQuery != null) {
			code.append(indent).append("dc.setCapability(\"deviceQuery\", ").append(deviceQuery).append(");\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		capabilities.forEach((key, value) -> {
			if (!"accessKey".equals(key)) { //$NON-NLS-1$
				String literal = "true".equals(value) || "false".equals(value) ? value : literal(value); //$NON-NLS-1$ //$NON-NLS-2$
				code.append(indent).append("dc.setCapability(").append(literal(key)).append(", ").append(literal) //$NON-NLS-1$ //$NON-NLS-2$
						.append(");\n"); //$NON-NLS-1$
			}
		});
		code.append(indent).append("driver = new ").append(simpleName(driverClass(toOs(os == null ? null : os.name())))) //$NON-NLS-1$
				.append("<>(new URL(").append(sessionUrl).append("), dc);\n"); //$NON-NLS-1$ //$NON-NLS-2$
		if (context.getDriver() == CodeContext.Driver.SEETEST_CLIENT) {
			code.append(indent).append(client).append(" = new SeeTestClient(driver);\n"); //$NON-NLS-1$
		}
	}

	/** The statements of the commands; the imports they need beyond the session's are added to imports. */
	void appendCommands(StringBuilder code, String indent, List<RecordedCommand> commands, Device.OS os,
			Set<String> imports) {
		Device.OS deviceOs = toOs(os == null ? null : os.name());
		for (RecordedCommand command : commands) {
			code.append(indent).append(context.getDriver() == CodeContext.Driver.SEETEST_CLIENT
					? clientStatement(command) : appiumStatement(command, deviceOs, imports)).append('\n');
		}
	}

	private static String appiumStatement(RecordedCommand command, Device.OS os, Set<String> imports) {
		String element = command.getRecordedElement() == null ? null
				: "driver.findElement(By.xpath(" + literal(command.getRecordedElement().getLocator()) + "))"; //$NON-NLS-1$ //$NON-NLS-2$
		String touchAction = "new " + simpleName(touchActionClass(os)) + "(driver)"; //$NON-NLS-1$ //$NON-NLS-2$
		switch (command.getCommand()) {
		case CLICK:
			imports.add(BY);
			return element + ".click();"; //$NON-NLS-1$
		case SEND_KEYS:
			imports.add(ACTIONS);
			return "new Actions(driver).sendKeys(" + text(command, "text") + ").perform();"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		case SEND_KEYS_TO:
			imports.add(BY);
			return element + ".sendKeys(" + text(command, "text") + ");"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		case MOVE_TO:
			imports.addAll(Arrays.asList(touchActionClass(os), POINT));
			return touchAction + ".tap(" + point(command, "x", "y") + ").perform();"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case MOVE:
			imports.addAll(Arrays.asList(touchActionClass(os), POINT, WAIT, DURATION));
			return touchAction + ".press(" + point(command, "x", "y") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ ").waitAction(WaitOptions.waitOptions(Duration.ofMillis(500))).moveTo(" //$NON-NLS-1$
					+ point(command, "toX", "toY") + ").release().perform();"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		case DEVICE_ACTION:
		default:
			String action = String.valueOf(command.getArgument("action")); //$NON-NLS-1$
			String key = action.trim().toLowerCase(Locale.ROOT);
			if (os == Device.OS.ANDROID && ANDROID_KEYS.containsKey(key)) {
				imports.addAll(Arrays.asList(KEY_EVENT, ANDROID_KEY));
				return "driver.pressKey(new KeyEvent(AndroidKey." + ANDROID_KEYS.get(key) + "));"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (os == Device.OS.IOS && IOS_BUTTONS.containsKey(key)) {
				imports.add(COLLECTIONS);
				return "driver.executeScript(\"mobile: pressButton\", Collections.singletonMap(\"name\", " //$NON-NLS-1$
						+ literal(IOS_BUTTONS.get(key)) + "));"; //$NON-NLS-1$
			}
			return "// Device action not available in Appium: " + action.replace('\n', ' '); //$NON-NLS-1$
		}
	}

	private static String clientStatement(RecordedCommand command) {
		String element = command.getRecordedElement() == null ? null
				: literal(command.getRecordedElement().getContext()) + ", " //$NON-NLS-1$
						+ literal("xpath=" + command.getRecordedElement().getLocator()) + ", 0"; //$NON-NLS-1$ //$NON-NLS-2$
		switch (command.getCommand()) {
		case CLICK:
			return "client.click(" + element + ", 1);"; //$NON-NLS-1$ //$NON-NLS-2$
		case SEND_KEYS:
			return "client.sendText(" + text(command, "text") + ");"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		case SEND_KEYS_TO:
			return "client.elementSendText(" + element + ", " + text(command, "text") + ");"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case MOVE_TO:
			return "client.clickCoordinate(" + number(command, "x") + ", " + number(command, "y") + ", 1);"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		case MOVE:
			return "client.dragCoordinates(" + number(command, "x") + ", " + number(command, "y") + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					+ number(command, "toX") + ", " + number(command, "toY") + ", 500);"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case DEVICE_ACTION:
		default:
			return "client.deviceAction(" + text(command, "action") + ");"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private static String text(RecordedCommand command, String argument) {
		Object value = command.getArgument(argument);
		return literal(value == null ? "" : String.valueOf(value)); //$NON-NLS-1$
	}

	/** A whole number; a value that is none is kept as written, so that the compiler reports it. */
	private static String number(RecordedCommand command, String argument) {
		Object value = command.getArgument(argument);
		if (value instanceof Number) {
			return String.valueOf(((Number) value).intValue());
		}
		String text = String.valueOf(value).trim();
		try {
			return String.valueOf((int) Double.parseDouble(text));
		} catch (NumberFormatException e) {
			return text;
		}
	}

	private static String point(RecordedCommand command, String x, String y) {
		return "PointOption.point(" + number(command, x) + ", " + number(command, y) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A Java string literal of the text. */
	static String literal(String text) {
		StringBuilder literal = new StringBuilder("\""); //$NON-NLS-1$
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"':
				literal.append("\\\""); //$NON-NLS-1$
				break;
			case '\\':
				literal.append("\\\\"); //$NON-NLS-1$
				break;
			case '\n':
				literal.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				literal.append("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				literal.append("\\t"); //$NON-NLS-1$
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					literal.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
				} else {
					literal.append(c);
				}
			}
		}
		return literal.append('"').toString();
	}
}

// Stand-in for the maker's recorder code translation: a recorded test as a Java test class.
package com.torlelin.cloud.v2.recorder.translate;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TranslationManager {

	private TranslationManager() {
	}

	public static Translator getTranslator(CodeContext context) {
		return new Translator(context);
	}

	/**
	 * The test as a class named after its "testName", for the context's framework: the session is opened before the
	 * test method and closed after it. Without capabilities only the cloud, test name and device are set; a test
	 * without "deviceQuery" runs on any device of its OS.
	 */
	public static String translateFile(TestDevelopmentFile file, boolean withCapabilities, CodeContext context,
			String url, String accessKey) {
		Translator translator = new Translator(context);
		Device.OS os = Translator.toOs(file.getDeviceOs() == null ? null : file.getDeviceOs().name());
		Map<String, String> capabilities = new LinkedHashMap<>();
		Map<String, String> testCapabilities = file.getTestCapabilities();
		String className = className(testCapabilities.get("testName")); //$NON-NLS-1$
		capabilities.put("testName", testCapabilities.getOrDefault("testName", className)); //$NON-NLS-1$ //$NON-NLS-2$
		if (withCapabilities) {
			capabilities.putAll(testCapabilities);
		} else if (testCapabilities.containsKey("deviceQuery")) { //$NON-NLS-1$
			capabilities.put("deviceQuery", testCapabilities.get("deviceQuery")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String deviceQuery = capabilities.containsKey("deviceQuery") ? null //$NON-NLS-1$
				: Translator.literal("@os='" + os.name().toLowerCase() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		List<RecordedCommand> commands;
		synchronized (file.getCommandsList()) {
			commands = new ArrayList<>(file.getCommandsList());
		}
		boolean client = context.getDriver() == CodeContext.Driver.SEETEST_CLIENT;
		boolean testNg = context.getFramework() == CodeContext.Framework.TESTNG;

		StringBuilder body = new StringBuilder();
		Set<String> imports = new TreeSet<>(Arrays.asList(Translator.driverClass(os), Translator.WEB_ELEMENT,
				Translator.CAPABILITIES, Translator.URL, "java.net.MalformedURLException")); //$NON-NLS-1$
		String annotations = testNg ? "org.testng.annotations." : "org.junit."; //$NON-NLS-1$ //$NON-NLS-2$
		String before = testNg ? "BeforeMethod" : "Before"; //$NON-NLS-1$ //$NON-NLS-2$
		String after = testNg ? "AfterMethod" : "After"; //$NON-NLS-1$ //$NON-NLS-2$
		imports.addAll(Arrays.asList(annotations + before, annotations + after, annotations + "Test")); //$NON-NLS-1$
		if (client) {
			imports.add(Translator.CLIENT);
		}

		body.append("public class ").append(className).append(" {\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		body.append("\tprivate String accessKey = ").append(Translator.literal(String.valueOf(accessKey))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		body.append("\tprotected ").append(Translator.simpleName(Translator.driverClass(os))) //$NON-NLS-1$
				.append("<WebElement> driver = null;\n"); //$NON-NLS-1$
		if (client) {
			body.append("\tprotected SeeTestClient client;\n"); //$NON-NLS-1$
		}
		body.append("\tDesiredCapabilities dc = new DesiredCapabilities();\n\n"); //$NON-NLS-1$
		body.append("\t@").append(before).append("\n\tpublic void setUp() throws MalformedURLException {\n"); //$NON-NLS-1$ //$NON-NLS-2$
		String sessionUrl = Translator.literal(String.valueOf(url).replaceAll("/+$", "") + "/wd/hub"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		translator.appendSession(body, "\t\t", capabilities, "accessKey", deviceQuery, sessionUrl, os, "client"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		body.append("\t}\n\n\t@Test\n\tpublic void test").append(className).append("() {\n"); //$NON-NLS-1$ //$NON-NLS-2$
		translator.appendCommands(body, "\t\t", commands, os, imports); //$NON-NLS-1$
		body.append("\t}\n\n\t@").append(after).append("\n\tpublic void tearDown() {\n\t\tdriver.quit();\n\t}\n}\n"); //$NON-NLS-1$ //$NON-NLS-2$

		StringBuilder code = new StringBuilder();
		for (String name : imports) {
			code.append("import ").append(name).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return code.append('\n').append(body).toString();
	}

	/** The test name as a Java class name. */
	private static String className(String testName) {
		StringBuilder name = new StringBuilder();
		boolean upper = true;
		for (char c : String.valueOf(testName == null ? "Untitled" : testName).toCharArray()) { //$NON-NLS-1$
			if (Character.isJavaIdentifierPart(c) && c != '$') {
				name.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			} else {
				upper = true;
			}
		}
		if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
			name.insert(0, "Test"); //$NON-NLS-1$
		}
		return name.toString();
	}
}

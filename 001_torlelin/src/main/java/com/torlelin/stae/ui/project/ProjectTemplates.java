/*
 * Builds the set of files to generate for a new test project, chosen by test type and test
 * framework. `select` returns a `Template` that holds a factory for one of four `TemplateFile`
 * arrays, or an empty one for any other combination. Each entry pairs a destination with an
 * `InputSupplier` that produces content only when called with a `ProjectConfiguration`. That
 * content comes from a bundled resource, from cloud preferences, or from `build.gradle` after
 * version substitution and option-block filtering.
 */
package com.torlelin.stae.ui.project;

import static com.torlelin.stae.ui.project.TemplateFile.FolderType.JAVA;
import static com.torlelin.stae.ui.project.TemplateFile.FolderType.ROOT;

import com.torlelin.stae.STPlugin;
import com.torlelin.stae.core.TestFramework;
import com.torlelin.stae.core.TestType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;
import org.osgi.service.prefs.Preferences;

public class ProjectTemplates {

	@SuppressWarnings("resource")
	private static TemplateFile buildCloudProperties() {
		// Preferences are read each time the supplier is called, not when the `TemplateFile` is
		// built. A missing key is written as an empty value, and `Properties.store` also writes a
		// timestamp comment line.
		return new TemplateFile(ROOT, "cloud.properties", config -> {
			Properties properties = new Properties();

			Preferences prefs = STPlugin.getCloudPreferences();
			properties.setProperty("accessKey", prefs.get("access.key", ""));
			properties.setProperty("url", prefs.get("cloud.url", ""));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			properties.store(out, null);
			return new ByteArrayInputStream(out.toByteArray());
		});
	}

	private static TemplateFile.InputSupplier resource(String name) {
		// Resources are looked up on the `STPlugin` class loader under `/resources/`. A missing
		// resource yields null, which `TemplateFile.getContents` reports as an `IOException`.
		return config -> STPlugin.class.getResourceAsStream("/resources/" + name);
	}

	/**
	 * Wraps another supplier by reading its whole stream as UTF-8 text, substituting the plugin
	 * version, then filtering option blocks. A null stream from the wrapped supplier is passed on
	 * as null.
	 */
	private static TemplateFile.InputSupplier replaceVersion(TemplateFile.InputSupplier resource) {
		return config -> {
			try (InputStream inputStream = resource.call(config)) {
				if (inputStream != null) {
					StringBuilder sb = new StringBuilder();
					char[] buffer = new char[4092];
					int numRead;
					try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
						while ((numRead = reader.read(buffer)) != -1) {
							sb.append(buffer, 0, numRead);
						}
					}

					// Only major and minor are used, so bundle version 2.5.1 becomes "2.5".
					Version version = STPlugin.getDefault().getBundle().getVersion();
					String pluginVersion = version.getMajor() + "." + version.getMinor();
					// The pattern has no regex metacharacters and the replacement holds only
					// digits and a dot, so every occurrence is replaced literally.
					String content = Pattern.compile("<plugin-version>").matcher(sb).replaceAll(pluginVersion);
					content = processOptions(content, config);
					return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
				}
			}
			return null;
		};
	}

	/**
	 * <pre>
	 * If content contains the following syntax
	 * {{#optionName}}
	 * some content
	 * {{/optionName}}
	 *
	 * include the content only if the option is enabled in config
	 * </pre>
	 */
	static String processOptions(String content, ProjectConfiguration config) {
		StringBuilder result = new StringBuilder();

		// Blocks are not expanded recursively. Inside an enabled block, inner tags are copied as
		// written, because scanning resumes after the outer closing tag. Inside a disabled block,
		// everything is dropped.
		Matcher matcher = Pattern.compile("\\{\\{#(\\w+)}}").matcher(content);
		int processed = 0;
		int current = 0;
		while (matcher.find(current)) {
			// Copies the text between the previous block's end and this opening tag unchanged.
			result.append(content, processed, matcher.start());
			processed = matcher.start();

			String optionName = matcher.group(1);
			String optionEnd = "{{/" + optionName + "}}";
			// The search starts after the opening tag, so it matches the first closing tag with
			// the same name.
			int endPos = content.indexOf(optionEnd, matcher.end());
			if (endPos == -1) {
				throw new IllegalStateException("No closing " + optionEnd);
			}
			if (config.isEnabled(optionName)) {
				// The line break right after the opening tag is skipped so the tag's line leaves
				// no blank line. For "a\n{{#x}}\nb\n{{/x}}\nc", the result is "a\nb\nc" when x is
				// enabled and "a\nc" when it is disabled.
				result.append(content, skipEol(content, matcher.end()), endPos);
			}

			current = endPos + optionEnd.length();
			// Drops the line break that follows the closing tag, for the same reason.
			current = skipEol(content, current);
			processed = current;
		}
		// `processed` stays 0 only when no opening tag was found, because after any block it is
		// past the closing tag. In that case the input is returned as is.
		if (processed == 0) {
			return content;
		}
		result.append(content, processed, content.length());
		return result.toString();
	}

	/**
	 * Advances past at most one line ending at `index`, whether CRLF, LF or a lone CR. The result
	 * never exceeds `content.length()`.
	 */
	private static int skipEol(String content, int index) {
		if (index < content.length() && content.charAt(index) == '\r') {
			index++;
		}
		if (index < content.length() && content.charAt(index) == '\n') {
			index++;
		}
		return index;
	}

	/**
	 * The two demo tests are flagged to open in an editor. All four variants use the same
	 * destination names, so lookups by name work whichever template was chosen.
	 */
	static TemplateFile[] getAppiumJUnitTemplateFiles() {
		return new TemplateFile[] {
				buildCloudProperties(),
				new TemplateFile(JAVA, "BaseTest.java", resource("BaseTest.java")),
				new TemplateFile(JAVA, "AndroidDemoTest.java", resource("AndroidDemoTest.java"), true),
				new TemplateFile(JAVA, "IOSDemoTest.java", resource("IOSDemoTest.java"), true),
				new TemplateFile(ROOT, "build.gradle", replaceVersion(resource("build.gradle")))
		};
	}

	/**
	 * The TestNG variants use the `_tng` resources and add `testng.xml` at the project root.
	 */
	static TemplateFile[] getAppiumTestNGTemplateFiles() {
		return new TemplateFile[] {
				buildCloudProperties(),
				new TemplateFile(JAVA, "BaseTest.java", resource("BaseTest.java")),
				new TemplateFile(JAVA, "AndroidDemoTest.java", resource("AndroidDemoTest_tng.java"), true),
				new TemplateFile(JAVA, "IOSDemoTest.java", resource("IOSDemoTest_tng.java"), true),
				new TemplateFile(ROOT, "testng.xml", resource("testng.xml")),
				new TemplateFile(ROOT, "build.gradle", replaceVersion(resource("build.gradle")))
		};
	}

	static TemplateFile[] getSeeTestJUnitTemplateFiles() {
		return new TemplateFile[] {
				buildCloudProperties(),
				new TemplateFile(JAVA, "BaseTest.java", resource("STBaseTest_junit.java")),
				new TemplateFile(JAVA, "AndroidDemoTest.java", resource("STAndroidDemoTest_junit.java"), true),
				new TemplateFile(JAVA, "IOSDemoTest.java", resource("STIOSDemoTest_junit.java"), true),
				new TemplateFile(ROOT, "build.gradle", replaceVersion(resource("build.gradle")))
		};
	}

	static TemplateFile[] getSeeTestTestNGTemplateFiles() {
		return new TemplateFile[] {
				buildCloudProperties(),
				new TemplateFile(JAVA, "BaseTest.java", resource("STBaseTest_tng.java")),
				new TemplateFile(JAVA, "AndroidDemoTest.java", resource("STAndroidDemoTest_tng.java"), true),
				new TemplateFile(JAVA, "IOSDemoTest.java", resource("STIOSDemoTest_tng.java"), true),
				new TemplateFile(ROOT, "testng.xml", resource("testng.xml")),
				new TemplateFile(ROOT, "build.gradle", replaceVersion(resource("build.gradle")))
		};
	}

	/**
	 * Only method references are stored here, so no resource is opened until `getTemplateFiles` is
	 * called. A null or unmatched type or framework falls through to an empty template.
	 */
	public static Template select(TestType testType, TestFramework testFramework) {
		if (testType == TestType.APPIUM) {
			if (testFramework == TestFramework.JUNIT) {
				return new Template(ProjectTemplates::getAppiumJUnitTemplateFiles);
			}
			if (testFramework == TestFramework.TESTNG) {
				return new Template(ProjectTemplates::getAppiumTestNGTemplateFiles);
			}
		} else if (testType == TestType.SEE_TEST) {
			if (testFramework == TestFramework.JUNIT) {
				return new Template(ProjectTemplates::getSeeTestJUnitTemplateFiles);
			}
			if (testFramework == TestFramework.TESTNG) {
				return new Template(ProjectTemplates::getSeeTestTestNGTemplateFiles);
			}
		}
		return new Template(() -> new TemplateFile[0]);
	}
}

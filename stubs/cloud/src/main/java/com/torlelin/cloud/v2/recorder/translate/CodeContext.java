// Stand-in for the maker's recorder code translation: the language, driver and test framework of generated code.
package com.torlelin.cloud.v2.recorder.translate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CodeContext {

	public enum Framework {
		TESTNG("TestNG"), JUNIT("JUnit");

		private final String label;

		Framework(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public enum Language {
		JAVA("Java", Framework.TESTNG, Framework.JUNIT);

		private final String label;
		private final List<Framework> frameworks;

		Language(String label, Framework... frameworks) {
			this.label = label;
			this.frameworks = Collections.unmodifiableList(Arrays.asList(frameworks));
		}

		/** The frameworks of the language, the default first. */
		public List<Framework> getFrameworks() {
			return frameworks;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public enum Driver {
		SEETEST_CLIENT("SeeTestClient"), APPIUM("Appium");

		private final String label;

		Driver(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private Language language = Language.JAVA;
	private Driver driver = Driver.SEETEST_CLIENT;
	private Framework framework = Language.JAVA.getFrameworks().get(0);
	private boolean testRun;

	public static CodeContext getDefault() {
		return new CodeContext();
	}

	/** The context of commands run from the IDE: a code snippet that opens and closes its own session. */
	public static CodeContext getTestRun() {
		CodeContext context = new CodeContext();
		context.testRun = true;
		return context;
	}

	boolean isTestRun() {
		return testRun;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public Driver getDriver() {
		return driver;
	}

	public void setDriver(Driver driver) {
		this.driver = driver;
	}

	public Framework getFramework() {
		return framework;
	}

	public void setFramework(Framework framework) {
		this.framework = framework;
	}

	@Override
	public String toString() {
		return language + " / " + driver + " / " + framework; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

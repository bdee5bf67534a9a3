/*
 * Each constant takes its display name from ProjectMessages when the enum initializes.
 * getLocalizedName returns that name unchanged.
 */
package com.torlelin.stae.core;

/**
 * An enumeration of the test frameworks supported for annotating a test project.
 *
 */
public enum TestFramework implements ILocalizable{

	TESTNG(ProjectMessages.TestFramework_testng),
	JUNIT(ProjectMessages.TestFramework_junit);
	
	private final String displayName;

	private TestFramework(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getLocalizedName() {
		return displayName;
	}
	
}

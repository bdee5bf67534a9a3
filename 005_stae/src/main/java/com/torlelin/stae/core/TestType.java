/*
 * Each constant captures its ProjectMessages display name when the enum initializes.
 * getLocalizedName returns that captured string as is.
 */
package com.torlelin.stae.core;

/**
 * An enumeration of the type of test being supported for annotating a test project
 *
 */
public enum TestType implements ILocalizable{

	APPIUM(ProjectMessages.TestType_appium),
	SEE_TEST(ProjectMessages.TestType_st);
	
	private final String displayName;

	private TestType(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getLocalizedName() {
		return displayName;
	}
	
	
}

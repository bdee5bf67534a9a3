/*
 * Holds the localized display names used by the framework and type enums. The static initializer
 * fills each public field from the bundle entry whose key matches the field name.
 */
package com.torlelin.stae.core;

import org.eclipse.osgi.util.NLS;

public class ProjectMessages extends NLS {
	
	private static final String BUNDLE_NAME = "com.torlelin.stae.core.project-messages"; //$NON-NLS-1$

	public static String TestFramework_junit;
	public static String TestFramework_testng;
	public static String TestType_appium;
	public static String TestType_st;

	private ProjectMessages() {
		// Prevents instantiation
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ProjectMessages.class);
	}

}

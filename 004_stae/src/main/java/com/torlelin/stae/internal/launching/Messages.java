/*
 * Holds the plug-in's localized strings: the static initializer has NLS fill each public static
 * String field from the properties bundle named by BUNDLE_NAME, matching keys to field names. Some
 * of the strings are patterns filled by NLS.bind, such as the launcher configuration, console and
 * job names. Renaming a field requires renaming its key in the bundle as well.
 */
package com.torlelin.stae.internal.launching;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.torlelin.stae.internal.launching.messages"; //$NON-NLS-1$

	public static String CompilationProblemDialog_message;
	public static String Launcher_ConfigurationName;
	public static String Launcher_ConsoleName;
	public static String Launcher_InternalErrorRunner;
	public static String Launcher_JobName;
	public static String RunSelectedLine_errorTitle;
	public static String RunSelectedLine_invalidExpression;
	public static String RunSelectedLine_cloudNotConfigured;
	public static String RunSelectedLine_noActiveDevice;
	public static String RunSelectedLine_UnexpectedCompilationError;
	public static String SnippetGenerator_internalClassGenerationError;
	public static String SnippetGenerator_unsupportedEclipseVersionError;
	public static String Template_placeholderNotFound;
	public static String Template_invalidFile;
	public static String Template_methodNotFound;
	public static String Template_unexpectedMethodContent;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}

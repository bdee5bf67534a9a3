/*
 * Holds the wizard's localized texts. When the class loads, NLS fills each public static field
 * from the bundle entry with the same name. The private constructor keeps the class from being
 * instantiated.
 */
package com.torlelin.stae.ui.test;

import org.eclipse.osgi.util.NLS;

public final class WizardMessages extends NLS {
	private static final String BUNDLE_NAME = "com.torlelin.stae.ui.test.WizardMessages"; //$NON-NLS-1$

	public static String NewTestCaseWizardPageOne_title;
	public static String NewTestCaseWizardPageOne_description;
	public static String NewTestCaseWizardPageOne_error_superclass_not_exist;
	public static String NewTestCaseWizardPageOne_error_superclass_is_interface;
	public static String NewTestCaseWizardPageOne_ProjectType;
	public static String NewTestCaseWizardPageOne_os;
	public static String NewTestCaseWizardPageOne_android;
	public static String NewTestCaseWizardPageOne_iOS;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, WizardMessages.class);
	}

	private WizardMessages() {
	}
}

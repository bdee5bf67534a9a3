/*
 * Holds the localized strings for the support-data collection page and wizard.
 * NLS.initializeMessages fills each public static field from the properties bundle named by
 * BUNDLE_NAME, matching keys to field names. Once the class loads, callers read the fields
 * directly.
 */
package com.torlelin.stae.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.torlelin.stae.actions.messages"; //$NON-NLS-1$

    /**
     * Each field name must equal a key in the bundle, so renaming a field without renaming its key
     * leaves it without its text.
     */
    public static String CollectSupportDataPage_attachApplication;

    public static String CollectSupportDataPage_attachApplicationDialogTitle;

    public static String CollectSupportDataPage_attachProject;

    public static String CollectSupportDataPage_attachProjectDialogTitle;

    public static String CollectSupportDataPage_browse;

    public static String CollectSupportDataPage_deviceData;

    public static String CollectSupportDataPage_deviceDataPlaceholder;

    public static String CollectSupportDataPage_latestLogs;

    public static String CollectSupportDataPage_saveTo;

    public static String CollectSupportDataPage_saveToDialogTitle;

    public static String CollectSupportDataPage_title;

    public static String CollectSupportDataPage_description;

    public static String CollectSupportDataPage_saveToInvalid;

    public static String CollectSupportDataPage_saveToRequired;

    public static String CollectSupportDataWizard_title;

    public static String CollectSupportDataWizard_errorTitle;

    public static String CollectSupportDataWizard_subTask_attachApplication;

    public static String CollectSupportDataWizard_subTask_attachEnvironment;

    public static String CollectSupportDataWizard_subTask_attachProject;

    public static String CollectSupportDataWizard_subTask_Connect;

    public static String CollectSupportDataWizard_subTask_Download;

    public static String CollectSupportDataWizard_subTask_Prepare;

    public static String CollectSupportDataWizard_task;

    public static String CollectSupportDataWizard_unknownErrorTitle;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private constructor: the class is only a holder for static fields.
     */
    private Messages() {
    }
}

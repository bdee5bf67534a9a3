package com.torlelin.stae.cloud.views;

import org.eclipse.osgi.util.NLS;

/**
 * Holds the localized strings for the delete dialog. NLS fills each public static field from the
 * bundle key with the same name.
 */
public class AppMessages extends NLS {
  private static final String BUNDLE_NAME = "com.torlelin.stae.cloud.views.AppMessages"; //$NON-NLS-1$

  public static String ApplicationDeleteDialog_button;
  public static String ApplicationDeleteDialog_message;
  public static String ApplicationDeleteDialog_title;

  static {
    NLS.initializeMessages(BUNDLE_NAME, AppMessages.class);
  }

  private AppMessages() {}
}

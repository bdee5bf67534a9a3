package com.torlelin.stae.cloud.views;

import org.eclipse.osgi.util.NLS;

/**
 * Holds the localized strings for the device views. NLS assigns each public static field the
 * bundle value whose key matches the field name.
 */
public class DeviceMessages extends NLS {
  private static final String BUNDLE_NAME = "com.torlelin.stae.cloud.views.DeviceMessages"; //$NON-NLS-1$

  public static String extendReservation;
  public static String extendReservation_confirm;
  public static String extendReservation_jobName;
  
  public static String reocrderSession_jobStarting;
  public static String reocrderSession_jobEnding;
  
  public static String ClosedReason_reservationEnded;
  public static String ClosedReason_default;
  
  public static String ScreenCanvas_connecting;
  public static String ScreenCanvas_timeout;
  public static String ScreenCanvas_connectionError;
  public static String ScreenCanvas_offline;
  
  public static String ClosedReason_connectionLost;
  public static String DeviceTab_FetchingDump;
  
  static {
    // Fields are matched to keys by exact name when the class loads. If a field is renamed without
    // changing its key, that field has no value from the bundle.
    NLS.initializeMessages(BUNDLE_NAME, DeviceMessages.class);
  }

  /**
   * The private constructor blocks instances, because only the static fields are used.
   */
  private DeviceMessages() {}
}

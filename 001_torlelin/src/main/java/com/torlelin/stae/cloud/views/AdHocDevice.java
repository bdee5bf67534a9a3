/*
 * Tracks which single device, if any, is the ad-hoc device, and mirrors it to a properties file in
 * the mobile data folder. set and clear store the uid and run a background job at once. While a
 * uid is held, the job reschedules itself every 2 seconds and rewrites the file whenever it is
 * missing or names another serial. Once the uid is null, the next run deletes the file and stops
 * rescheduling. remove clears only when the given device is the current one.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.core.STCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public enum AdHocDevice {
  MANAGER;

  private static final String PROP_SERIAL = "serial";
  private static final long REFRESH_INTERVAL = 2000;

  private final File adHocFile = new File(STCore.getMobileDataFolder(), "adhoc.properties");
  /**
   * The job body is refreshAdHocFile, so every schedule call re-runs the file check.
   */
  private final Job refreshJob = Job.create("refresh adhoc", this::refreshAdHocFile);
  /**
   * This field is volatile because set and clear write it on the caller's thread, while the job
   * reads it on a worker thread.
   */
  private volatile String currentDeviceUid;

  private AdHocDevice() {
    refreshJob.setSystem(true);
    refreshJob.setPriority(Job.SHORT);
  }

  private IStatus refreshAdHocFile(IProgressMonitor monitor) {
    // The uid is read once into a local, so a concurrent set or clear cannot change it partway
    // through one run.
    String uid = this.currentDeviceUid;
    if (uid != null) {
      // The job reschedules before the file work, so the 2 second loop continues even if the write
      // fails. Example: after set with uid X, a file deleted from outside is rewritten within
      // about 2 seconds.
      refreshJob.schedule(REFRESH_INTERVAL);
      if (!adHocFile.exists() || !uid.equals(loadAdHocSerial())) {
        saveAdHocFile(uid);
      }
    } else {
      if (adHocFile.exists()) {
        adHocFile.delete();
      }
    }
    return Status.OK_STATUS;
  }
  
  private String loadAdHocSerial() {
    Properties properties = new Properties();
    try (FileInputStream stream = new FileInputStream(adHocFile)) {
      properties.load(stream);
    } catch (IOException e) {
      // Ignore
    }
    // This returns null when the file cannot be read or has no serial entry, which counts as a
    // mismatch and forces a rewrite.
    return properties.getProperty(PROP_SERIAL);
  } 

  public String getDeviceUid() {
    return currentDeviceUid;
  }

  public void clear() {
    this.currentDeviceUid = null;
    // Cancelling first drops any delayed run, so the new value is applied right away rather than
    // after the interval.
    refreshJob.cancel();
    refreshJob.schedule();
  }

  public void set(Device device) {
    this.currentDeviceUid = device.getUid();
    refreshJob.cancel();
    refreshJob.schedule();
  }

  private void saveAdHocFile(String uid) {
    // The file is registered for deletion at JVM exit, so it does not outlive the session. mkdirs
    // creates the data folder if it is absent.
    adHocFile.deleteOnExit();
    adHocFile.getParentFile().mkdirs();
    Properties props = new Properties();
    props.setProperty(PROP_SERIAL, uid);
    props.setProperty("keep", "true");
    try (FileOutputStream out = new FileOutputStream(adHocFile)) {
      props.store(out, null);
    } catch (IOException e) {
      STPlugin.log("Unable to save adhoc", e);
    }
  }

  public void remove(Device d) {
    String uid = this.currentDeviceUid;
    if (uid != null && uid.equals(d.getUid())) {
      clear();
    }
  }
}

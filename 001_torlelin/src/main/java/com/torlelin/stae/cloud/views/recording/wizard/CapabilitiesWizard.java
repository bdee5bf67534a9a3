/*
 * Runs a single-page wizard that collects recording options and turns them into capability entries
 * on a new test development file. It then installs and/or launches the chosen application on the
 * device in a background job before recording starts. performFinish drives the sequence: it builds
 * the file from the device info, fills its capabilities from the page, and hands off to
 * startRecordingWithWizardResults. That method runs preparation as a cloud job and passes the
 * result or error to the caller's callback on the UI executor. Preparation success is signalled
 * back through finishedSuccessfully.
 */
package com.torlelin.stae.cloud.views.recording.wizard;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceConnectionManager;
import com.torlelin.ide.cloud.CloudJob;
import com.torlelin.stae.ui.UIExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.Wizard;

public class CapabilitiesWizard extends Wizard {

	/**
	 * Thrown from the install and launch steps inside the preparation job, which stops that job
	 * before recording is started.
	 */
	public static class CapabilitiesWizardException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public enum Type{
			INSTALL,
			LAUNCH
		}
		
		CapabilitiesWizardException(String message){
			super(message);
		}
	}
	
	protected RecordingWizardPage mainPage;
	private final Device device;
	TestDevelopmentFile file;
	/**
	 * Runs on the UI executor once the preparation job completes, receiving the job's result or
	 * its failure.
	 */
	final BiConsumer<TestDevelopmentFile, Throwable> performAtFinish;
	/**
	 * Set only at the end of prepareAppForRecording, after install and launch both returned
	 * without throwing; performFinish returns it.
	 */
	boolean finishedSuccessfully = false;

	public CapabilitiesWizard(Device device, BiConsumer<TestDevelopmentFile, Throwable> performAtFinish) {
		this.performAtFinish = performAtFinish;
		this.device = device;
		// Lets getContainer().run in startRecordingWithWizardResults show a progress bar.
		setNeedsProgressMonitor(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#getWindowTitle()
	 */
	public String getWindowTitle() {
		return "Recording";
	}

	public TestDevelopmentFile getTestDevelopmentFile() {
		return file;
	}

	public void addPages() {
		mainPage = new RecordingWizardPage(device.getOs());
		// Adds the page only on the first call, so the wizard has one page, which
		// startRecordingWithWizardResults reads from slot 0.
		if (getPageCount() == 0) {
			addPage(mainPage);
		}
	}

	public boolean performFinish() {
		if (!mainPage.isPageComplete()) {
			return false;
		}

		try {
			// Blocks until the device connection reports its info; an interrupt returns false, so
			// the finish is not performed.
			file = new TestDevelopmentFile(DeviceConnectionManager.getInstance().getConnection(device).waitForDeviceInfo());
		} catch (InterruptedException e) {
			return false;
		}

		// Must follow the file's creation, since it writes into the file's capability map.
		addWizardCapabilities();
		try {
			startRecordingWithWizardResults(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		mainPage.dispose();
		return finishedSuccessfully;
	}
	
	private void addWizardCapabilities() {
		// Install and launch later read instrumentApp and noReset back from the file's
		// capabilities, parsing the strings put here.
		Map<String, String> desiredCapabilities = file.getTestCapabilities();
		// Stored as the string "false"; Boolean.parseBoolean turns it back into false when install
		// and launch run.
		desiredCapabilities.put("instrumentApp", String.valueOf(false));
		desiredCapabilities.put("noReset", String.valueOf(mainPage.isNoReset()));

		Application app = mainPage.getSelectedCloudApplication();
		if(mainPage.isNativeAppSelected()) {
			if(mainPage.shouldInstall()) {
				// The cloud-prefixed name is added only when both Native and the Install option
				// are selected.
				desiredCapabilities.put("app", "cloud:" + app.getName());
			}
		}
		if(mainPage.isWebApplicationSelected()) {
			throw new RuntimeException("Not Supported");
		}
		
		// Android identifies the app by package and main activity, iOS by bundle id; any other OS
		// value adds neither key.
		if (Device.OS.ANDROID.equals(device.getOs())) {
			desiredCapabilities.put("appPackage", app.getPackageName());
			desiredCapabilities.put("appActivity", app.getMainActivity());
		}
		else if (Device.OS.IOS.equals(device.getOs())) {
			desiredCapabilities.put("bundleId", app.getBundleIdentifier());
		}
	}
	
	private DeviceConnection getDeviceConnection() {
		return DeviceConnectionManager.getInstance().getConnection(device);
	}
	
	public void startRecordingWithWizardResults(TestDevelopmentFile file) throws InvocationTargetException, InterruptedException {
		// Reads the page held in slot 0 rather than the mainPage field.
		RecordingWizardPage mainPage = (RecordingWizardPage) getPages()[0];
		Application app = mainPage.getSelectedCloudApplication();
		boolean shouldInstall = mainPage.shouldInstall();	
		DeviceConnection deviceConnection = getDeviceConnection();
		// With no connection, nothing is started and performAtFinish never runs.
		if(deviceConnection == null) {
			return;
		}
		// Forked and cancelable under the wizard's progress dialog; it waits up to ten minutes for
		// the job and its callback, and any timeout or failure is only printed.
		getContainer().run(true, true, monitor -> {
			try {
				CloudJob.start("Prepare device for recording", t -> {	
					prepareAppForRecording(file, app, shouldInstall, deviceConnection, monitor);
					// Recording starts only after prepareAppForRecording returns; a thrown install
					// or launch error skips it.
					return deviceConnection.startRecordingTo(file);
				}).whenCompleteAsync(performAtFinish, UIExecutor.getInstance()).get(10, TimeUnit.MINUTES);		
			} catch(Exception e) {
				e.printStackTrace();
			}
		});
		
	}
	private void prepareAppForRecording(TestDevelopmentFile file, Application app,
			boolean shouldInstall, DeviceConnection deviceConnection, IProgressMonitor monitor) {
		Map<String, String> desiredCapabilities = file.getTestCapabilities();	
		// An install is always followed by a launch, which gets its own failure message.
		if(shouldInstall) {
			installApp(app, deviceConnection, monitor, desiredCapabilities);
			launchApp(app, deviceConnection, monitor, desiredCapabilities, "Failed to launch application after install");
		}
		else {
			launchApp(app, deviceConnection, monitor, desiredCapabilities, "Failed to launch application");
		}
		
		finishedSuccessfully = true;
	}
	
	private void installApp(Application app, DeviceConnection deviceConnection, IProgressMonitor monitor, Map<String, String> desiredCapabilities) {
		boolean isInstallSuccessful = false;
		try {
			monitor.beginTask("Installing application", 4);
			monitor.internalWorked(1);
			// Progress runs 1 of 4 units before the install call and the other 3 after it.
			isInstallSuccessful = deviceConnection.install(app, Boolean.parseBoolean(desiredCapabilities.get("instrumentApp")));
			monitor.internalWorked(3);
		} catch (Exception e) {
			e.printStackTrace();
			// An exception and a false result both end in the same message.
			throw new CapabilitiesWizardException("Failed to install application");
		}
		if(!isInstallSuccessful) {
			throw new CapabilitiesWizardException("Failed to install application");
		}
	}
	
	private void launchApp(Application app, DeviceConnection deviceConnection, IProgressMonitor monitor, Map<String, String> desiredCapabilities, String failureMessage) {
		boolean isLaunchSuccessful = false;
		try {
			monitor.beginTask("Launching application", 4);
			monitor.internalWorked(2);
			// The third argument is the inverse of noReset: with noReset "false" it parses to
			// false and true is passed; ticking No Reset passes false.
			isLaunchSuccessful = deviceConnection.launch(app, Boolean.parseBoolean(desiredCapabilities.get("instrumentApp")), !Boolean.parseBoolean(desiredCapabilities.get("noReset")));			
			monitor.internalWorked(2);
		} catch(Exception e) {
			e.printStackTrace();
			throw new CapabilitiesWizardException(failureMessage);
		}
		if(!isLaunchSuccessful) {
			throw new CapabilitiesWizardException(failureMessage);
		}
	}
	

}

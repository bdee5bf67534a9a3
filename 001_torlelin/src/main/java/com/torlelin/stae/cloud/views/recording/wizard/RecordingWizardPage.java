/*
 * Builds the single settings page for the recording wizard: Native/Web radio buttons, a read-only
 * combo of cloud applications, an upload button and No Reset and Install checkboxes. While the
 * controls are being created, it fetches the application list through a cloud job under the
 * wizard's progress dialog. It keeps the newest valid entry per name for the device's OS and fills
 * the combo newest first. Uploads run the same way, and a successful upload is placed at the head
 * of both the list and the combo. The wizard reads the chosen application and the flags through
 * the public getters when it finishes.
 */
package com.torlelin.stae.cloud.views.recording.wizard;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.pojo.app.LocalWebApplication;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.ide.cloud.JobCloudConnection;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.actions.CloudLoginDialog;
import com.torlelin.stae.cloud.views.ViewUtils;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.ui.UIExecutor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RecordingWizardPage extends WizardPage {
	private Composite container;
	/**
	 * Kept index-aligned with applicationsList, so combo item i corresponds to
	 * nativeApplications.get(i); both are filled and prepended together.
	 */
	List<Application> nativeApplications = new ArrayList<>();
	private boolean shouldInstall = false;
	private Application selectedCloudApplication = null;
	private Device.OS os;
	/**
	 * Taken from the cloud user's permission during the list fetch and used to enable the upload
	 * button.
	 */
	private boolean canUpload = false;
	/**
	 * Starts true to match the Native radio, which is selected by default.
	 */
	private boolean isNativeSelected = true;
	private boolean isNoReset = false;
	private boolean isInstrumented = false;
	
	private Composite urlInputGroup; 

	private static final String WEB = "Web";
	private static final String COMING_SOON = "(Coming soon)";
	private static final String NATIVE = "Native";
	
	Combo applicationsList = null;
	private Label useCloudApplicationLabel = null;
	private Button uploadApplicationButton = null;
	private Button webRadioButton = null;
	private Button nativeRadioButton = null;
	private Text url = null;
	private Button install = null;
	private Button noReset = null;
	private Button instrument = null;
	
	private LocalWebApplication selectedWebApplication = null;

	public RecordingWizardPage(Device.OS os) {
		super("");
		this.os = os;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		
		container = new Composite(parent, SWT.FILL);
		// Three equal columns; controls fill them row by row in creation order, with empty labels
		// used as spacers to skip cells.
		GridLayout layout = new GridLayout(3, true);
		layout.marginLeft = 30;
		layout.marginTop = 15;
		layout.marginBottom = 0;
		layout.horizontalSpacing = 20;
		container.setLayout(layout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		container.setLayoutData(gridData);
		
		// Order matters: the grid places controls in creation order. createApplicationSelection
		// also starts the list fetch, whose callback reads the radio buttons and the upload
		// button.
		createZoneSelection();
		createApplicationSelection();
		createApplicationOptions();
		setControl(container);
		// Complete from the start because Native is preselected and needs no URL.
		setPageComplete(true);
	}
	
	private void setCanUpload(boolean canUpload) {
		this.canUpload = canUpload;
	}
	
	public boolean getCanUpload() {
		return this.canUpload;
	}

	private List<Application> getApplicationsListFromCloud(JobCloudConnection cloud) {
		long projectId = cloud.getProjectId();
		// Reads the upload permission here so the UI callback can enable the button with the
		// fetched value.
		setCanUpload(cloud.currentUser().canUploadDeleteApplications());

		List<Application> nativeApplications = new ArrayList<>();
		Map<String, Application> mostRecentApplicationsByName = new HashMap<>();	
		// Fetches every application visible to the connection; filtering and deduplication follow.
		List<Application> apps = cloud.applications().get();
		
		// keep only the most recent valid application for each name
		apps.forEach(app -> {
			if (isAppValid(projectId, app)) {		
				Application existingApp = mostRecentApplicationsByName.get(app.getName());
				// Equal timestamps keep the first one seen; e.g. two apps named A created at 100
				// and 250 leave only the one created at 250.
				if(existingApp == null || existingApp.getCreatedAt() < app.getCreatedAt()) {
					mostRecentApplicationsByName.put(app.getName(), app);
				}
			}
		});	
		nativeApplications.addAll(mostRecentApplicationsByName.values());
		// Sorts by descending creation time from the sign of the difference: 250 against 100 gives
		// -1, so the app created at 250 comes first.
		nativeApplications.sort((app1, app2) -> {
			long difference = app1.getCreatedAt() - app2.getCreatedAt();
			return difference > 0 ? -1 :  difference < 0 ? 1 : 0;
		});
		return nativeApplications;
	}


	private boolean isAppValid(long projectId, Application app) {
		// Rejects apps with no name, apps for another OS than the device's, and apps the project
		// may not use.
		if(app.getName() == null || app.getName().isEmpty()) return false;
		if(app.getOsType() != os) return false;
		if(!app.canBeUsedByProject(projectId)) return false;
		return true;
	}
	
	private void initFieldsData() {	
		try {
			// Forked but not cancelable; the get() below blocks the worker until the UI-side
			// callback has finished.
			getContainer().run(true, false, monitor -> {
				try {
					monitor.beginTask("Getting applications list", IProgressMonitor.UNKNOWN);
					CloudProvider.getInstance()
							.<List<Application>>startJob(
									"Get Applications list", 
									this::getApplicationsListFromCloud)
							.whenCompleteAsync((result, t) -> {
								// A null result leaves the list as it was, which is empty at
								// first.
								if (result != null) {
									nativeApplications = result;
								}
								uploadApplicationButton.setEnabled(getCanUpload());
								// With an empty list, the combo stays empty and no application is
								// selected.
								if (nativeRadioButton.getSelection() && nativeApplications.size() > 0) {
									setSelectedApplication(nativeApplications.get(0));
									applicationsList.removeAll();
									applicationsList.setItems(nativeApplications.stream().map(Application::getName).toArray(String[]::new));
									applicationsList.select(0);
								}
								// Maps the combo's selection index straight into
								// nativeApplications, relying on both being in the same order.
								applicationsList.addSelectionListener(new SelectionAdapter() {
									@Override
									public void widgetSelected(SelectionEvent e) {
										 setSelectedApplication(nativeApplications.get(applicationsList.getSelectionIndex()));
									}
								});
								
							}, UIExecutor.getInstance()).get();
					
				} catch (Exception e) {
					// Any failure, including one from the job, is logged here, and the page keeps
					// whatever list it already has.
					STPlugin.log("User canceled job to retreive applications list", e);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			STPlugin.log("Failure in get apps progress bar ", e);
		}
	}

	final void setSelectedApplication(Application app) {
		selectedCloudApplication = app;
	}

	public boolean isWebApplicationSelected() {
		// False before the controls exist.
		if (webRadioButton != null && webRadioButton.getSelection()) {
			return true;
		}
		return false;
	}

	public Application getSelectedCloudApplication() {
		return selectedCloudApplication;
	}
	
	public LocalWebApplication getSelectedWebApplication(){
		return selectedWebApplication;
	}	

	private void createZoneSelection() {
		nativeRadioButton = new Button(container, SWT.RADIO);
		nativeRadioButton.setText(NATIVE);
		nativeRadioButton.setData(NATIVE);
		nativeRadioButton.setImage(Device.OS.ANDROID == os ? STImage.NATIVE_ANDROID.get() : STImage.NATIVE_IOS.get());
		// Native spans two columns and Web takes the third, filling the first row.
		nativeRadioButton.setLayoutData(GridDataFactory.swtDefaults().span(2, 1).grab(true, false).create());

		webRadioButton = new Button(container, SWT.RADIO);
		webRadioButton.setText(WEB);
		webRadioButton.setData(WEB);
		webRadioButton.setImage(STImage.WEB_APP.get());
		webRadioButton.setLayoutData(GridDataFactory.swtDefaults().span(1, 1).grab(false, false).create());
		
		SelectionListener listener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				update();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				update();

			}

			// Records which radio is on and recomputes page completion; the URL group is shown or
			// hidden only if it was created.
			private void update() {
				setNativeSelected(nativeRadioButton.getSelection());
				updateRecordButton();
				if (urlInputGroup != null) {
					urlInputGroup.setVisible(webRadioButton.isEnabled());
				}
			}
		};
		webRadioButton.addSelectionListener(listener);
		nativeRadioButton.addSelectionListener(listener);		

		// Native is the default; Web is shown but disabled, so the user cannot pick it.
		nativeRadioButton.setSelection(true);
		webRadioButton.setSelection(false);
		webRadioButton.setEnabled(false);
		addComingSoonToWeb();
	}
	
	private void addComingSoonToWeb() {
		// Two blank labels fill the first two columns, so the Coming soon text lands under the Web
		// button in the third.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		Label comingSoonWeb = new Label(container, SWT.READ_ONLY);
		comingSoonWeb.setLayoutData(
				GridDataFactory.fillDefaults()
					.span(1, 1)
					.indent(0, -5)
					.grab(false, false)
					.create());
		comingSoonWeb.setText(COMING_SOON);
		comingSoonWeb.setEnabled(false);	
	}
	
	private void setNativeSelected(boolean isNativeSelected) {
		this.isNativeSelected = isNativeSelected;
	}
	
	private void updateRecordButton() {
		// Complete when Web is not selected, or when the URL field exists and holds text; e.g.
		// with Native selected the result is true whatever the URL holds.
		setPageComplete(!webRadioButton.getSelection() || (url != null && url.getText() != null && !url.getText().isEmpty()));
	}
	private void createApplicationOptions() {
		// Three blank labels fill a whole row, so the checkboxes start on a fresh one.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		createNoResetButton();
		createInstallButton();
	}
	
	
	private void createNoResetButton() {
		noReset = new Button(container, SWT.CHECK);
		noReset.setLayoutData(GridDataFactory.swtDefaults().span(1, 1).grab(false, false).create());
		noReset.setText("No Reset");
		noReset.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // The wizard turns this flag into the noReset capability and its inverse for
                // launch.
                setNoReset(noReset.getSelection());
            }
        });
	}

	private void createInstallButton() {
		install = new Button(container, SWT.CHECK);
		install.setLayoutData(GridDataFactory.swtDefaults().span(1, 1).grab(false, false).create());
		install.setText("Install");
		install.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // Decides whether the wizard installs the application before launching it.
                setShouldInstall(install.getSelection());
            }
        });
	}
	
	private void setShouldInstall(boolean install) {
		this.shouldInstall = install;
	}
	
	private void createApplicationSelection() {
		useCloudApplicationLabel = new Label(container, SWT.SHADOW_IN | SWT.SHADOW_OUT);
		// The label spans the full row; below it, the combo takes two columns and the upload
		// button takes the third.
		useCloudApplicationLabel.setLayoutData(GridDataFactory.swtDefaults().span(3, 1).align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		useCloudApplicationLabel.setText("Select application from cloud:");
		applicationsList = new Combo(container, SWT.READ_ONLY);
		GridData data = GridDataFactory.fillDefaults().span(2, 1).hint(100, -1).grab(true, false).create();
		applicationsList.setLayoutData(data);
		createUploadButton(container);
		// Called last so the combo and the upload button already exist when the fetch callback
		// touches them.
		initFieldsData();
	}

	public boolean shouldInstall() {
		return shouldInstall;
	}

	public boolean isNativeAppSelected() {
		return isNativeSelected;
	}

	private void createUploadButton(Composite gridGroup) {
		uploadApplicationButton = new Button(gridGroup, SWT.FLAT);
		GridData data = GridDataFactory.swtDefaults().span(1, 1).grab(false, false).align(SWT.BEGINNING, SWT.CENTER)
				.create();
		uploadApplicationButton.setLayoutData(data);
		uploadApplicationButton.setText("Upload new");
		uploadApplicationButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Null means the file dialog was dismissed; the button text is reset and the page
				// is marked complete again.
				String selected = ViewUtils.openFileSelectionDialog(container.getShell(), "Upload");
				if (selected != null) {
					uploadApplicationButton.setText("Uploading...");
					startUploadAppTask(selected);
				} else {
					uploadApplicationButton.setText("Upload new");
					uploadApplicationButton.setEnabled(true);
					setPageComplete(true);
				}
			}

		});

	}

	private void startUploadAppTask(String selected){
		try {
			// Forked and cancelable; waits up to twenty minutes for the upload job and its UI-side
			// result handling.
			getContainer().run(true, true, monitor -> {
				try {
					CloudProvider.getInstance().<Application>startJob(
							"Upload application to the cloud", 
							(JobCloudConnection cloud) -> uploadAndGetUploadedApp(selected, monitor, cloud))
								.whenCompleteAsync((uploadedApp, t) -> handleUploadResult(monitor, uploadedApp, t), UIExecutor.getInstance())
								.get(20, TimeUnit.MINUTES);
				} catch (Exception e) {
					STPlugin.log(e.getMessage(), e);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			e.printStackTrace();
		}
	
	}
	private Application uploadAndGetUploadedApp(String selected, IProgressMonitor monitor, JobCloudConnection cloud) {
		// Five units in all: 1 before the upload, 2 before the fetch, and 1 more in
		// handleUploadResult, or in the catch below if the fetch fails.
		monitor.beginTask("Uploading application to cloud", 5);
		String appID = null;
		try {
			monitor.internalWorked(1);
			appID = cloud.applications().upload(cloud.getProjectId(), new ApplicationUpload(new File(selected)));
		} catch (Exception e) {
			// An HTTP 409 behind the failure gets a conflict message that includes the server's
			// text; any other error gets a generic message.
			if(e.getCause() instanceof HttpResponseException && ((HttpResponseException) e.getCause()).getStatusCode() == 409) {
				throw new UploadException("Application conflicts with existing application on cloud server. " + e.getCause().getMessage(), e);
			}
			else {
				throw new UploadException("Failed to upload application", e);
			}
		}
		try {
			monitor.internalWorked(2);
			// Reads back the full record for the new id so it can be listed and selected.
			return cloud.applications().get(appID);
		} catch (Exception e) {
			monitor.internalWorked(1);
			throw new UploadException("Failed to retrieve uploaded application info from cloud", e);
		}
	}


	private void handleUploadResult(IProgressMonitor monitor, Application uploadedApp, Throwable t) {
		try {
			if(t == null && uploadedApp != null) {
				// Inserted at index 0 in both the list and the combo so their indexes stay
				// aligned.
				nativeApplications.add(0, uploadedApp);
				setSelectedApplication(uploadedApp);
				applicationsList.add(uploadedApp.getName(), 0);
				applicationsList.select(0);
			}
			monitor.internalWorked(1);
			uploadApplicationButton.setText("Upload new");
			setPageComplete(true);
			// The error dialog opens after the button text is reset, so the page is usable again.
			if (t != null) {
				MessageDialog.openError(getShell(), "Error", CloudLoginDialog.getMessage(t));
			}
		} catch(Exception e) {
			// Logs the exception's cause, not the exception itself.
			STPlugin.log(e.getMessage(), e.getCause());
			MessageDialog.openError(getShell(), "Error", e.getMessage());
		}
	}

	/**
	 * Unchecked so it can leave the job lambda; it carries the underlying error as its cause.
	 */
	private class UploadException extends RuntimeException{
		private static final long serialVersionUID = 1L;

		UploadException(String message, Exception e){
			super(message, e);

		}
	}

	/**
	 * @return True if the 'no reset' property has been selected.
	 */
	public boolean isNoReset() {
		return isNoReset;
	}

	/**
	 * @param isNoReset
	 *            A flag indicating whether the 'no reset' property should be
	 *            selected.
	 */
	public void setNoReset(boolean isNoReset) {
		this.isNoReset = isNoReset;
	}

	/**
	 * @return True if the instrument property has been selected. 
	 */
	public boolean isInstrumented(){
		return isInstrumented;
	}
	
	/**
	 * @param isInstrumented Set whether the selected application should be instrumented. 
	 */
	public void setShouldInstrument(boolean isInstrumented){
		this.isInstrumented = isInstrumented;
	}
	
	/**
	 * Builds a row with a URL label and a 300-pixel text box whose edits recompute page
	 * completion; it is visible only when the Web radio is enabled.
	 */
	private void addURLField() {
		urlInputGroup = new Composite(container, SWT.NONE);
		urlInputGroup.setLayoutData(
				GridDataFactory.fillDefaults()
					.span(1, 1)
					.grab(false,	false)
					.create());
		
		RowLayout layout = new RowLayout();
		layout.spacing = 30;
		urlInputGroup.setLayout(layout);
		new Label(urlInputGroup, SWT.NONE).setText("URL:");

		RowData layoutData = new RowData();
		layoutData.width = 300;
		url = new Text(urlInputGroup, SWT.BORDER);
		url.setLayoutData(layoutData);
		url.addModifyListener(e -> updateRecordButton());
		
		urlInputGroup.setVisible(webRadioButton.isEnabled());
	}	
	
	/**
	 * The checkbox starts unticked and hidden; both selection callbacks copy its state into
	 * isInstrumented.
	 */
	private void createInstrumentButton() {
		instrument = new Button(container, SWT.CHECK);
		instrument.setLayoutData(
				GridDataFactory.fillDefaults()
				.span(1, 2)
				.grab(false, false));
		instrument.setText("Instrument");
		instrument.setSelection(false);
		instrument.setVisible(false);
		instrument.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setShouldInstrument(instrument.getSelection());			
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				setShouldInstrument(instrument.getSelection());	
			}	
		});
	}
}

/*
 * Collects a user's choices for a support-data bundle: the destination, an optional project, an
 * optional application file, an optional device and a log mode. createControl builds one row per
 * option. The first time the page is shown, setVisible starts loadDevices, which looks up each
 * connected device in the cloud and stores the sorted result, enabling the device checkbox. The
 * Save To text field and its browse dialog both keep the saveTo field in step. At finish, getJob
 * reads the widgets and fields and turns them into a CollectSupportDataJob.
 */
package com.torlelin.stae.actions;

import com.torlelin.cloud.v2.CloudException;
import com.torlelin.cloud.v2.SupportData;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceConnectionManager;
import com.torlelin.cloud.v2.screen.DeviceKey;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.ui.UIExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CollectSupportDataPage extends WizardPage {

	private Text textSaveTo;
	private ControlDecoration decorationSaveTo;
	/**
	 * True only while updateSaveTo writes into the text field, so the Modify listener neither
	 * validates nor overwrites saveTo during that write.
	 */
	private boolean updatingSaveTo;
	private Button browseSaveTo;
	/**
	 * Either a directory, for which getJob generates a file name, or a file path; when the typed
	 * text becomes invalid it keeps its last valid value while the page is marked incomplete.
	 */
	private File saveTo;
	
	private Button checkboxAttachProject;
	private Button browseAttachProject;
	private Text textAttachProject;
	private IProject attachProject;
	
	private Button checkboxAttachApplication;
	private Button browseAttachApplication;
	private Text textAttachApplication;
	private File attachApplication;
	
	private Button checkboxDeviceData;
	private Combo dropdownDeviceList;
	/**
	 * The combo gets its device names only once, on the first click of the device checkbox.
	 */
	private boolean dropdownDeviceListInitialized;
	/**
	 * Null until loadDevices succeeds; combo item i + 1 corresponds to devices.get(i) because item
	 * 0 is the placeholder.
	 */
	private List<Device> devices;
	
	private Button checkboxLatestLogs;
	
	private static final String FILENAME_PREFIX = "Eclipse_Plugin_Support_Data_";
	private static final String ZIP_EXT = ".zip";

	protected CollectSupportDataPage() {
		super("options");
		setTitle(Messages.CollectSupportDataPage_title);
		setDescription(Messages.CollectSupportDataPage_description);
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// If there are no connections or loading fails, devices stays null, so each later showing
		// of the page tries the load again.
		if (visible && this.devices == null) {
			loadDevices();
		}
	}
	
	private void loadDevices() {
		List<DeviceKey> deviceKeys = DeviceConnectionManager.getInstance()
				.getConnections()
					.map(DeviceConnection::getDeviceKey)
					.collect(Collectors.toList());
		// With no connected devices the checkbox stays disabled and devices stays null.
		if (deviceKeys.isEmpty()) {
			return;
		}

		CloudProvider.getInstance()
			.connect()
			.thenApply(cloud -> {
				List<Device> devices = new ArrayList<>();
				for (DeviceKey key : deviceKeys) {
					try {
						devices.add(cloud.devices().getDevice(key.getId()));
					} catch (CloudException e) {
						// devices no longer known to the cloud are skipped
						if (e.getStatusCode() != 404) {
							// Any other status fails the future, so the completion handler
							// receives null devices and logs the throwable.
							throw e;
						}
					}
				}
				// Case-insensitive order, for example "alpha", "Beta", "gamma", and the combo
				// lists the names in this same order.
				devices.sort(Comparator.comparing(Device::getName, String.CASE_INSENSITIVE_ORDER));
				return devices;
			}).whenCompleteAsync((devices, t) -> {
				// A null list means the lookup failed and t holds the cause.
				if (devices != null) {
					this.devices = devices;
					this.checkboxDeviceData.setEnabled(!devices.isEmpty());
				} else {
					STPlugin.log("Error loading the devices", t);
				}
			}, UIExecutor.getInstance().guarded(checkboxDeviceData));
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		setControl(main);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Column counts match the controls added per row: label, text and button make 3; checkbox,
		// button and text make 3; checkbox and combo make 2; the logs checkbox alone makes 1.
		createSaveTo(createRowComposite(main, 3));
		createAttachProject(createRowComposite(main, 3));
		createAttachApplication(createRowComposite(main, 3));
		createDeviceData(createRowComposite(main, 2));
		createLatestLogs(createRowComposite(main, 1));
		
	}
	
	private Composite createRowComposite(Composite main, int columns) {
		Composite composite = new Composite(main, SWT.NONE);
		composite.setLayout(GridLayoutFactory.fillDefaults().numColumns(columns).create());
		composite.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		return composite;
	}
	
	private void createSaveTo(Composite composite) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.CollectSupportDataPage_saveTo);
		
		textSaveTo = new Text(composite, SWT.BORDER);
		textSaveTo.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		textSaveTo.addListener(SWT.Modify, e -> {
			if (updatingSaveTo) {
				return;
			}
			// An empty entry shows the required-field error and an unparsable path shows the
			// invalid error; both mark the page incomplete. Only an accepted path replaces saveTo
			// and hides the decoration.
			String path = textSaveTo.getText().trim();
			if (path.isEmpty()) {
				showSaveToError(Messages.CollectSupportDataPage_saveToRequired);
			} else if (!Path.EMPTY.isValidPath(path)) {
				showSaveToError(Messages.CollectSupportDataPage_saveToInvalid);
			} else {
				saveTo = new File(path);
				if (decorationSaveTo != null) {
					decorationSaveTo.hide();
				}
				setPageComplete(true);
			}
		});
		
		browseSaveTo = new Button(composite, SWT.PUSH);
		browseSaveTo.setText(Messages.CollectSupportDataPage_browse);
		
		// The default destination is ~/Downloads when that is a directory, otherwise the home
		// directory.
		File home = new File(System.getProperty("user.home"));
		File downloads = new File(home, "Downloads");
		saveTo = downloads.isDirectory() ? downloads : home;
		updateSaveTo();
		
		browseSaveTo.addListener(SWT.Selection, e -> {
			DirectoryDialog dialog = new DirectoryDialog(getShell());
			dialog.setText(Messages.CollectSupportDataPage_saveToDialogTitle);
			String result = dialog.open();
			if (result != null) {
				saveTo = new File(result);
				updateSaveTo();
			}
		});
	}
	
	private void updateSaveTo() {
		updatingSaveTo = true;
		try {
			// setText fires the Modify listener synchronously, which is why the flag is set; the
			// finally block clears it even if setText throws.
			textSaveTo.setText(saveTo.getAbsolutePath());
		} finally {
			updatingSaveTo = false;
		}
	}
	
	private void showSaveToError(String message) {
		// The decoration is created lazily on the first error and then reused; its error image is
		// set only if the registry provides one.
		if (this.decorationSaveTo == null) {
			decorationSaveTo = new ControlDecoration(textSaveTo, SWT.LEFT | SWT.TOP);
			FieldDecoration fd = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
			if (fd != null) {
				decorationSaveTo.setImage(fd.getImage());
			}
		}
		decorationSaveTo.setDescriptionText(message);
		
		decorationSaveTo.show();
		setPageComplete(false);
	}
	
	private void createAttachProject(Composite composite) {
		checkboxAttachProject = new Button(composite, SWT.CHECK);
		checkboxAttachProject.setText(Messages.CollectSupportDataPage_attachProject);
		
		browseAttachProject = new Button(composite, SWT.PUSH);
		browseAttachProject.setText(Messages.CollectSupportDataPage_browse);
		// Browse stays disabled until the checkbox is ticked; the text field is never enabled and
		// only displays the chosen name.
		browseAttachProject.setEnabled(false);
		
		textAttachProject = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		textAttachProject.setEnabled(false);
		textAttachProject.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		
		checkboxAttachProject.addListener(SWT.Selection, e -> {
			// Unticking does not clear attachProject; getJob ignores the value while the checkbox
			// is unticked.
			browseAttachProject.setEnabled(checkboxAttachProject.getSelection());
		});
		
		browseAttachProject.addListener(SWT.Selection, e -> {
			List<IProject> projects = STPlugin.findAllRelevantProjects();
			projects.sort(Comparator.comparing(IResource::getName, String.CASE_INSENSITIVE_ORDER));
			
			ListDialog dialog = new ListDialog(getShell());
			dialog.setTitle(Messages.CollectSupportDataPage_attachProjectDialogTitle);
			dialog.setHelpAvailable(false);
			dialog.setInput(projects);
			dialog.setLabelProvider(new WorkbenchLabelProvider());
			dialog.setContentProvider(ArrayContentProvider.getInstance());
			
			if (dialog.open() == Window.OK) {
				Object[] result = dialog.getResult();
				// Only the first selected project is used; cancelling or an empty result keeps any
				// earlier choice.
				if (result != null && result.length != 0) {
					this.attachProject = (IProject) result[0];
					textAttachProject.setText(attachProject.getName());
				}
			}
		});
	}
	
	private void createAttachApplication(Composite composite) {
		checkboxAttachApplication = new Button(composite, SWT.CHECK);
		checkboxAttachApplication.setText(Messages.CollectSupportDataPage_attachApplication);
		
		browseAttachApplication = new Button(composite, SWT.PUSH);
		browseAttachApplication.setText(Messages.CollectSupportDataPage_browse);
		browseAttachApplication.setEnabled(false);
		
		textAttachApplication = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		textAttachApplication.setEnabled(false);
		textAttachApplication.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		
		checkboxAttachApplication.addListener(SWT.Selection, e -> {
			browseAttachApplication.setEnabled(checkboxAttachApplication.getSelection());
		});
		
		browseAttachApplication.addListener(SWT.Selection, e -> {
			FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
			fd.setText(Messages.CollectSupportDataPage_attachApplicationDialogTitle);
			fd.setFilterPath(System.getProperty("user.home"));
			fd.setFilterExtensions(new String[] { STPlugin.getValidApplicationExtensions() });
			String selected = fd.open();
			
			// A cancelled dialog returns null and leaves the previous application file in place.
			if (selected != null) {
				attachApplication = new File(selected);
				textAttachApplication.setText(attachApplication.getAbsolutePath());
			}
		});
	}
	
	private void createDeviceData(Composite composite) {
		checkboxDeviceData = new Button(composite, SWT.CHECK);
		checkboxDeviceData.setText(Messages.CollectSupportDataPage_deviceData);
		// Enabled only by loadDevices, and only when at least one device was found.
		checkboxDeviceData.setEnabled(false);
		
		dropdownDeviceList = new Combo(composite, SWT.READ_ONLY);
		dropdownDeviceList.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		dropdownDeviceList.setEnabled(false);
		dropdownDeviceList.setItems(new String[] {
			Messages.CollectSupportDataPage_deviceDataPlaceholder
		});
		dropdownDeviceList.select(0);
		
		checkboxDeviceData.addListener(SWT.Selection, e -> {
			dropdownDeviceList.setEnabled(checkboxDeviceData.getSelection());
			
			// The checkbox can only be enabled after devices has been set, so the list exists
			// here; the assert is checked only when assertions are enabled.
			if (dropdownDeviceListInitialized == false) {
				assert this.devices != null;
				Stream<String> items = Stream.concat(Stream.of(Messages.CollectSupportDataPage_deviceDataPlaceholder),
						devices.stream().map(Device::getName));
				dropdownDeviceList.setItems(items.toArray(String[]::new));
				dropdownDeviceList.select(0);
				dropdownDeviceListInitialized = true;
			}
		});
	}
	
	private void createLatestLogs(Composite composite) {
		checkboxLatestLogs = new Button(composite, SWT.CHECK);
		checkboxLatestLogs.setText(Messages.CollectSupportDataPage_latestLogs);
		checkboxLatestLogs.setSelection(true);
	}

	CollectSupportDataJob getJob() {
		// saveTo is set to a default in createSaveTo, so this holds once the controls exist.
		Assert.isNotNull(saveTo, "The destination is not selected");
		
		// A directory gets a timestamped name with colons turned into underscores, for example a
		// time of 12:05:09 becomes 12_05_09. Any other path, including one that does not exist
		// yet, is treated as the target file.
		File destination = (saveTo.isDirectory() ? 
				new File(saveTo, FILENAME_PREFIX + new Date().toString().replace(':', '_') + ZIP_EXT)
				: createFolderAndApplyDefaults(saveTo));
		// Index 0 is the placeholder, so only an index above 0 picks a device: index 2 gives
		// devices.get(1). A ticked logs box selects LATEST, otherwise ALL.
		return new CollectSupportDataJob(destination,
				this.devices != null && checkboxDeviceData.getSelection()
					&& dropdownDeviceList.getSelectionIndex() > 0 ? this.devices.get(this.dropdownDeviceList.getSelectionIndex() -1 ) : null,
				checkboxLatestLogs.getSelection() ? SupportData.LogsMode.LATEST : SupportData.LogsMode.ALL,
				checkboxAttachProject.getSelection() ? this.attachProject : null,
				checkboxAttachApplication.getSelection() ? this.attachApplication : null);
	}
	
	private File createFolderAndApplyDefaults(File file) {
		File parent = file.getParentFile();
		if (parent != null) {
			// Creates any missing parent folders so the job can write the file; the result of
			// mkdirs is not checked.
			parent.mkdirs();
		}
		
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The test is case-insensitive: "report.ZIP" is kept, "report" becomes "report.zip", and
		// "a.tar" becomes "a.tar.zip". Because dot must be above 0, a bare ".zip" name becomes
		// ".zip.zip".
		if (dot > 0 && ".zip".equalsIgnoreCase(name.substring(dot))) {
			return file;
		} else {
			return new File(file + ".zip");
		}
	}
}

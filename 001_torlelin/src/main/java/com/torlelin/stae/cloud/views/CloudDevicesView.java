/*
 * Shows the devices reported by the cloud in a filterable, sortable tree and lets the user open,
 * release or copy a query for the selected device. A load runs as a cloud job that fetches the
 * user, project role and available devices, and its result is applied to the viewer through
 * uiExecutor. After an open, a release or a device seen in CLEANUP, an entry is put in
 * pendingUpdates and a background job polls each such device until its status matches the expected
 * event or the entry expires. The job merges fresh device data into the rows already shown. The
 * selection state, the current user and the current role decide which actions are enabled.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.BackendException;
import com.torlelin.cloud.v2.CloudException;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.pojo.Role;
import com.torlelin.cloud.v2.screen.DeviceConnectionListener;
import com.torlelin.cloud.v2.screen.DeviceConnectionManager;
import com.torlelin.cloud.v2.screen.DeviceKey;
import com.torlelin.cloud.v2.util.ComparableVersion;
import com.torlelin.ide.cloud.CloudConnectionListener;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.actions.CloudLoginDialog;
import com.torlelin.stae.compatibility.Viewers;
import com.torlelin.stae.core.Configuration;
import com.torlelin.stae.core.TestType;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.internal.viewers.ViewerBuilder;
import com.torlelin.stae.model.ProjectModelProvider;
import com.torlelin.stae.ui.UIExecutor;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.part.ViewPart;

public class CloudDevicesView extends ViewPart implements CloudConnectionListener, DeviceConnectionListener {

	/**
	 * Boolean.parseBoolean returns false for a missing (null) option, so debug output is off
	 * unless the option is set to true.
	 */
	private static final boolean DEBUG = Boolean.parseBoolean(Platform.getDebugOption("com.torlelin.stae.ui/debug/cloudDevices"));

	public static final String ID = "com.torlelin.stae.cloud.views.CloudDevicesView";
	public static final String PRODUCT_VARIANT = "ECLIPSE_PLUGIN";

	private TreeViewer viewer;
	private Executor uiExecutor;

	private Action refreshTableAction;
	private Action openReflectionAction;
	private Action releaseDeviceAction;
	private Action copySerialAction;

	private String currentCloudUser;
	private Role currentUserProjectRole;

	/**
	 * Keyed by device; written from UI callbacks, from cloud callbacks and from the polling job,
	 * hence a concurrent map.
	 */
	private final ConcurrentMap<DeviceKey, PendingUpdate> pendingUpdates = new ConcurrentHashMap<>();
	/**
	 * Each run polls the cloud once for every pending entry; it is rescheduled with a delay rather
	 * than looping.
	 */
	private final Job pendingUpdatesJob = Job.create("refresh devices", monitor -> {
		processPendingUpdates();
		return Status.OK_STATUS;
	});


	@Override
	public void createPartControl(Composite parent) {
		// A system job is hidden from the progress UI, so the frequent polling does not show up to
		// the user.
		pendingUpdatesJob.setSystem(true);
		createTableViewer(parent);

		// Created only after the viewer exists, because the executor is built from it.
		this.uiExecutor = UIExecutor.getInstance().guarded(viewer);

		Tree table = viewer.getTree();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		DragSource source = new DragSource(table, DND.DROP_COPY);
		source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		source.addDragListener(new DragSourceAdapter() {

			@Override
			public void dragStart(DragSourceEvent event) {
				Device device = getSelectedDevice();
				// Cancels the drag when nothing is selected.
				event.doit = device != null;
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				Device obj = getSelectedDevice();
				if (TextTransfer.getInstance().isSupportedType(event.dataType) && obj != null) {
					// The data stays null when there is no current project or it is not an Appium
					// project.
					event.data = getDeviceDragData(obj);
				}
			}

		});


		viewer.setContentProvider(new DeviceViewContentProvider());
		viewer.setLabelProvider(new DeviceLabelProvider());

		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "STAE.viewer");

		makeActions();
		hookContextMenu();
		contributeToActionBars();

		viewer.addSelectionChangedListener(event -> initOpenReleaseEnable());
		viewer.addDoubleClickListener(e -> openReflectionAction.run());

		initOpenReleaseEnable();
		// The first load is forced, so the throttle in refreshView cannot skip it.
		refreshView(true);

		// get notified on cloud connection changes
		CloudProvider.getInstance().addCloudConnectionListener(this);
		// Both listeners are removed again in dispose.
		DeviceConnectionManager.getInstance().addListener(this);
		getSite().setSelectionProvider(viewer);
	}

	private String getDeviceDragData(Device device) {
		IProject project = ProjectModelProvider.getInstance().getProject();
		if (project == null) {
			return null;
		}

		if (Configuration.TYPE.get(project)!= TestType.APPIUM) {
			return null;
		}

		// Builds an Appium capability line with the escaped quotes kept; for uid X it gives
		// dc.setCapability("deviceQuery", "@serialnumber='X'");
		return "dc.setCapability(\"deviceQuery\", \"@serialnumber='" + device.getUid() + "'\");";
	}

	private void createTableViewer(Composite parent) {
		FilteredTree filteredTree = new FilteredTree(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION, new DevicePatternFilter(), true);
		viewer = filteredTree.getViewer();
		registerTableColumns(viewer.getTree());
	}

	/**
	 * These indexes must match the order in which registerTableColumns creates the columns,
	 * because the label provider switches on them.
	 */
	static final int COL_RESERVED = 0;
	static final int COL_OS = 1;
	static final int COL_NAME = 2;
	static final int COL_OS_VERSION = 3;
	static final int COL_MODEL = 4;
	static final int COL_MANUFACTURER = 5;
	static final int COL_USER = 6;

	private void registerTableColumns(final Tree table) {
		ViewerBuilder<TreeColumn> viewerBuilder = ViewerBuilder.create(viewer);

		TreeColumn colReserve = new TreeColumn(table, SWT.NONE);
		colReserve.setWidth(50);
		colReserve.setText("");
		// Sorts on a boolean, so reserved and unreserved devices are grouped together.
		viewerBuilder.setSortFunction(colReserve, d -> d.getCurrentUser() != null);

		TreeColumn colType = new TreeColumn(table, SWT.NONE);
		colType.setWidth(50);
		colType.setText("");
		viewerBuilder.setSortFunction(colType, Device::getOs);

		TreeColumn colName = new TreeColumn(table, SWT.NONE);
		colName.setWidth(150);
		colName.setText("Name");
		viewerBuilder.setSortFunction(colName, Device::getName);

		TreeColumn colVersion = new TreeColumn(table, SWT.NONE);
		colVersion.setWidth(100);
		colVersion.setText("Version");
		// The sort key is the parsed OS version instead of the raw string; one parser instance
		// serves every comparison on this column.
		ComparableVersion.CachingParser versionParser = new ComparableVersion.CachingParser(64);
		viewerBuilder.setSortFunction(colVersion, d -> versionParser.parse(d.getOsVersion()));

		TreeColumn colModel = new TreeColumn(table, SWT.NONE);
		colModel.setWidth(100);
		colModel.setText("Model");
		viewerBuilder.setSortFunction(colModel, Device::getModel);

		TreeColumn colManufacturer = new TreeColumn(table, SWT.NONE);
		colManufacturer.setWidth(100);
		colManufacturer.setText("Manufacturer");
		viewerBuilder.setSortFunction(colManufacturer, Device::getManufacturer);

		TreeColumn colUser = new TreeColumn(table, SWT.NONE);
		colUser.setWidth(100);
		colUser.setText("User");
		viewerBuilder.setSortFunction(colUser, Device::getCurrentUser);
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and rebuilt by fillContextMenu, so each action
		// is added once per opening.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this::fillContextMenu);
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu lets other plug-ins add entries at MB_ADDITIONS.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(refreshTableAction);
		manager.add(openReflectionAction);
		manager.add(releaseDeviceAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(refreshTableAction);
		manager.add(openReflectionAction);
		manager.add(releaseDeviceAction);
		manager.add(copySerialAction);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshTableAction);
		manager.add(openReflectionAction);
		manager.add(releaseDeviceAction);
	}

	/**
	 * Volatile because refreshView is reached from listener callbacks as well as from the UI.
	 */
	private volatile long refreshOperationStartedAt;

	private void refreshView(boolean force) {
		long now = System.currentTimeMillis();
		// A non-forced refresh is skipped within FOCUS_REFRESH_INTERVAL of the last start; with a
		// start at 10,000 ms, a call at 13,000 is skipped (13,000 < 15,000) and a call at 15,000
		// runs.
		if (!force && now < refreshOperationStartedAt + FOCUS_REFRESH_INTERVAL) {
			if (DEBUG) {
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				// stack[0] is getStackTrace and stack[1] is refreshView, so stack[2] is the caller
				// that asked for the refresh.
				System.out.println(Instant.now() + " CloudDevicesView skip refreshView " + stack[2]);
			}
			return;
		}

		if (DEBUG) {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			System.out.println(Instant.now() + " CloudDevicesView.refreshView " + stack[2]);
		}

		// Recorded when the load starts, not when it ends, so triggers that arrive while the job
		// runs are throttled too.
		refreshOperationStartedAt = now;
		CloudProvider.getInstance().startJob("Update cloud devices", cloud -> {
			return new LoadResult(cloud.getUser(), cloud.getProjectRole(), cloud.devices().getAvailable());

		}).whenCompleteAsync((result, t) -> {
			// A failed load gives a null result; clearing the input, the user and the role
			// disables the reservation actions.
			if (result != null) {
				// Runs before setInput, so devices in cleanup begin polling as soon as they are
				// listed.
				checkPendingUpdates(result.devices);
				viewer.setInput(result.devices);
				currentCloudUser = result.user;
				currentUserProjectRole = result.projectRole;
			} else {
				viewer.setInput(null);
				currentCloudUser = null;
				currentUserProjectRole = null;
			}
			// Enablement depends on the user and role just loaded, so it is worked out again.
			initOpenReleaseEnable();

		}, uiExecutor);
	}

	/**
	 * Starts polling for devices seen in CLEANUP and drops pending entries whose expected state
	 * the fresh list already shows.
	 */
	private void checkPendingUpdates(List<Device> devices) {
		for (Device device: devices) {
			DeviceKey deviceKey = new DeviceKey(device);
			if (device.getStatus() == Device.Status.CLEANUP) {
				// The REFRESH timestamp is set MAX_WAIT_TIME ahead, so the entry lives up to two
				// minutes. putIfAbsent returns null only for a new entry, so the job is scheduled
				// once per new entry and an existing OPEN or RELEASE entry is not replaced.
				if (pendingUpdates.putIfAbsent(deviceKey, new PendingUpdate(PendingUpdate.Event.REFRESH, System.currentTimeMillis() + PendingUpdate.MAX_WAIT_TIME)) == null) {
					pendingUpdatesJob.schedule(PendingUpdate.INTERVAL);
				}

			} else {
				PendingUpdate update = pendingUpdates.get(deviceKey);
				if (update != null && update.event.isValid(device)) {
					// The two-argument remove deletes only this exact entry, so an entry put
					// meanwhile by updateDeviceStatus survives.
					pendingUpdates.remove(deviceKey, update);
				}
			}
		}
	}

	/**
	 * Carries the three values loaded by the background job to the callback that applies them to
	 * the view.
	 */
	private static class LoadResult {
		final String user;
		final List<Device> devices;
		final Role projectRole;

		public LoadResult(String user, Role projectRole, List<Device> devices) {
			this.user = user;
			this.projectRole = projectRole;
			this.devices = devices;
		}
	}

	private void makeActions() {
		refreshTableAction = new Action("Refresh") {
			@Override
			public void run() {
				refreshView(true);
			}
		};
		refreshTableAction.setToolTipText("Refresh");
		refreshTableAction.setImageDescriptor(STImage.ACTION_REFRESH.getDescriptor());

		openReflectionAction = new Action("Open Device") {
			@Override
			public void run() {
				Device device = getSelectedDevice();
				if (device == null) {
					return;
				}

				// showView brings up the devices view and opens it if needed; without it there is
				// nowhere to show the device.
				DevicesView devicesView = STPlugin.showView(getSite().getPage(), DevicesView.class);
				if (devicesView == null) {
					return;
				}

				// If a tab for the device already exists, activating it is enough.
				if (devicesView.activateTabIfOpen(device)) {
					return;
				}

				// Any leftover tab for the device is removed before a new connection is made for
				// it.
				devicesView.removeTabIfOpen(device);

				CloudProvider.getInstance().startJob(JOB_OPEN_DEVICE, cloud -> {
					cloud.checkCanceled();
					SubMonitor monitor = SubMonitor.convert(cloud.monitor, 10);
					monitor.setTaskName("Open remote node");
					// PRODUCT_VARIANT is passed as the product variant of the opened connection.
					return cloud.devices().openForAutomation(device, PRODUCT_VARIANT);

				}).thenApply(result -> {
					// make sure the device status is updated in the view after opening
					updateDeviceStatus(new DeviceKey(device), PendingUpdate.Event.OPEN);
					// This stage runs only on success; the OPEN entry makes the row refresh once
					// the cloud reports a current user.
					return result;

				}).whenCompleteAsync((deviceConnection, t) -> {
					// Errors from the earlier stages reach this callback wrapped in
					// CompletionException, so the cause is checked for a backend error.
					if (deviceConnection != null) {
						devicesView.startNewDevice(device, deviceConnection);

					} else if (t instanceof CompletionException && t.getCause() instanceof BackendException) {
						String error = t.getCause().getMessage();
						// The match ignores case under Locale.ROOT, and this lock failure gets a
						// friendlier message naming the device.
						if (error.toLowerCase(Locale.ROOT).contains("cannot lock device for execution.")) {
							MessageDialog.openError(getSite().getShell(), "Cannot reserve device", "The device you are trying to open (" + device.getName() + ") is in use.");
						} else {
							MessageDialog.openError(getSite().getShell(), "Cannot reserve device", error);
						}

					} else {
						MessageDialog.openError(getSite().getShell(), "Cannot reserve device", t.getMessage());
					}

				}, uiExecutor);
			}
		};
		openReflectionAction.setToolTipText("Open Device");
		openReflectionAction.setImageDescriptor(STImage.OPEN_DEVICE.getDescriptor());

		releaseDeviceAction = new Action("Release Device") {
			@Override
			public void run() {
				Device device = getSelectedDevice();
				if (device != null) {
					// findView, unlike showView, does not open the devices view; an open tab for
					// the device is closed before the release.
					DevicesView devicesView = STPlugin.findView(getSite().getPage(), DevicesView.class);
					if (devicesView != null) {
						devicesView.removeTabIfOpen(device);
					}

					CloudProvider.getInstance().connect().thenApply(cloud -> {
						return cloud.devices().releaseDevice(device.getId());

					}).thenAccept(wasReleased -> {
						// The status is polled only when the cloud reports that the device was
						// released.
						if (wasReleased) {
							updateDeviceStatus(new DeviceKey(device), PendingUpdate.Event.RELEASE);
						}
					}).whenCompleteAsync((v, t) -> {
						// Any failure, from the connection or from the release, ends here and is
						// shown in a dialog.
						if (t != null) {
							MessageDialog.openError(getSite().getShell(), "Cannot release device",
									CloudLoginDialog.getMessage(t));
						}
					}, uiExecutor);
				}
			}
		};
		releaseDeviceAction.setToolTipText("Release Device");
		releaseDeviceAction.setImageDescriptor(STImage.RELEASE_DEVICE.getDescriptor());

		copySerialAction = new Action("Copy Device Query") {
			@Override
			public void run() {
				Device device = getSelectedDevice();
				if (device == null) {
					return;
				}

				try {
					// The clipboard is created for each copy and disposed in finally so its native
					// resources are freed even if setting the contents throws.
					Clipboard clipboard = new Clipboard(getSite().getShell().getDisplay());
					try {
						clipboard.setContents(new Object[] { "@serialnumber='" + device.getUid() + "'" },
								new Transfer[] { TextTransfer.getInstance() });
					} finally {
						clipboard.dispose();
					}
				} catch (Exception e) {
					// Copy failures are only logged; the user sees no dialog.
					STPlugin.log("Unable to copy to clipboard", e);
				}
			}
		};
		copySerialAction.setToolTipText("Copy Device Query");
	}

	/**
	 * Called on selection change, after each load and after polled updates touch the selected
	 * device.
	 */
	private void initOpenReleaseEnable() {
		Device device = getSelectedDevice();

		openReflectionAction.setEnabled(isOpenEnabled(device));
		releaseDeviceAction.setEnabled(isReleaseEnabled(device));
		copySerialAction.setEnabled(device != null);
	}

	private boolean isOpenEnabled(Device device) {
		if (device == null) {
			return false;
		}

		// Open is allowed for an AVAILABLE device, or for one IN_USE by the current cloud user (a
		// reconnect); IN_USE by user "a" is allowed when the current user is "a" but not "b", and
		// CLEANUP is never allowed.
		if (device.getStatus() != Device.Status.AVAILABLE) {
			// can use: connect or reconnect
			if (device.getStatus() != Device.Status.IN_USE || device.getCurrentUser() == null || !device.getCurrentUser().equals(currentCloudUser)) {
				return false;
			}
		}
		return true;
	}

	private boolean isReleaseEnabled(Device device) {
		// Release needs a reserved device and a known cloud user and role.
		if ((device == null) || (device.getCurrentUser() == null) || currentUserProjectRole == null || currentCloudUser == null) {
			return false;
		} else {
			return isReservationActionsEnabledForUser(device);
		}
	}

	private boolean isReservationActionsEnabledForUser(Device device) {
		String currentDeviceUser = device.getCurrentUser();
		if (currentDeviceUser == null) {
			return true;
		} else {
			// Admin roles may release any reservation unless its user is reported as "undisclosed"
			// (any case); USER may release only its own, compared ignoring case.
			switch (currentUserProjectRole) {
				case CLOUD_ADMIN:
				case PROJECT_ADMIN:
					return !currentDeviceUser.equalsIgnoreCase("undisclosed");
				case USER:
					return device.getCurrentUser().equalsIgnoreCase(currentCloudUser);
			}
		}
		// Any role not listed in the switch cannot release.
		return false;
	}

	private Device getSelectedDevice() {
		// The tree allows a single selection; an empty selection yields null.
		return (Device)  Viewers.getStructuredSelection(viewer).getFirstElement();
	}

	@Override
	public void setFocus() {
		// Focus triggers only a throttled refresh, so repeated focus changes do not reload the
		// list each time.
		refreshView(false);
		viewer.getControl().setFocus();
	}

	/**
	 * Images are given only for the OS and reservation columns and text only for the rest; any
	 * other column gets null.
	 */
	class DeviceLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof Device) {
				Device device = (Device) element;

				switch (columnIndex) {
					case COL_OS:
						// Any OS other than ANDROID, null included, shows the iOS icon.
						return (device.getOs() == Device.OS.ANDROID ? STImage.OS_ANDROID : STImage.OS_IOS).get();
					case COL_RESERVED:
						STImage image;
						// CLEANUP is checked first, so a device still being cleaned shows the
						// cleanup icon even when it has a user.
						if (device.getStatus() == Device.Status.CLEANUP) {
							image = STImage.DEVICE_CLEANUP;
						} else if (device.getCurrentUser() != null) {
							image = STImage.DEVICE_RESERVED;
						} else {
							image = STImage.DEVICE_UNRESERVED;
						}
						return image.get();
				}
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Device) {
				Device device = (Device) element;
				switch (columnIndex) {
					case COL_NAME:
						return device.getName();
					case COL_OS_VERSION:
						return device.getOsVersion();
					case COL_MANUFACTURER:
						return device.getManufacturer();
					case COL_MODEL:
						return device.getModel();
					case COL_USER:
						return device.getCurrentUser();
				}
			}
			return null;
		}
	}

	/**
	 * Filters either by plain text over several device fields or, when the pattern starts with
	 * "@", by a JXPath predicate.
	 */
	private static class DevicePatternFilter extends PatternFilter {
		private String xpath;

		public DevicePatternFilter() {
			// The typed text may match anywhere in a word, not only at its start.
			setIncludeLeadingWildcard(true);
		}

		@Override
		public void setPattern(String patternString) {
			// A pattern such as @x='1' becomes the expression .[@x='1']; the text pattern is
			// cleared so that plain matching does not filter as well.
			if (patternString != null && patternString.startsWith("@")) {
				xpath = ".[" + patternString + "]";
				super.setPattern(null);
			} else {
				xpath = null;
				super.setPattern(patternString);
			}
		}

		@Override
		public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
			if (xpath != null) {
				try {
					// Lenient mode turns a path that cannot be resolved into no match instead of
					// an exception.
					JXPathContext context = JXPathContext.newContext(elements);
					context.setLenient(true);
					return context.selectNodes(xpath).toArray();

				} catch (JXPathException ex) {
					// An expression that fails to parse or evaluate leaves the list unfiltered.
					return elements;
				}
			}
			// Text mode goes through PatternFilter, which calls isLeafMatch for each device.
			return super.filter(viewer, parent, elements);
		}

		@Override
		protected boolean isLeafMatch(Viewer viewer, Object element) {
			// The OS is null-checked because its name() is taken; a match in any one of the six
			// fields keeps the device.
			Device d = (Device) element;
			if ((d.getOs() != null && wordMatches(d.getOs().name())) ||
					wordMatches(d.getName()) ||
					wordMatches(d.getOsVersion()) ||
					wordMatches(d.getManufacturer()) ||
					wordMatches(d.getModel()) ||
					wordMatches(d.getUid())) {
				return true;
			}
			return false;
		}
	}

	@Override
	public void dispose() {
		// Unregisters from the singletons that were registered with in createPartControl.
		DeviceConnectionManager.getInstance().removeListener(this);
		CloudProvider.getInstance().removeCloudConnectionListener(this);
		super.dispose();
	}

	@Override
	public void cloudConnected() {
		// Connection changes reload through the throttle, so a burst of events costs one load.
		refreshView(false);
	}

	@Override
	public void cloudDisconnected() {
		refreshView(false);
	}

	@Override
	public void deviceConnectionAdded(DeviceKey deviceKey) {
		// A connection made elsewhere is polled until the cloud shows the device reserved.
		updateDeviceStatus(deviceKey, PendingUpdate.Event.OPEN);
	}

	@Override
	public void deviceConnectionRemoved(DeviceKey deviceKey) {
		updateDeviceStatus(deviceKey, PendingUpdate.Event.RELEASE);
	}

	/**
	 * Records that a device is expected to reach the state of the event, and schedules polling.
	 */
	private void updateDeviceStatus(DeviceKey deviceKey, PendingUpdate.Event event) {
		long now = System.currentTimeMillis();
		PendingUpdate update = pendingUpdates.get(deviceKey);
		// The same event within INTERVAL*5 = 5,000 ms is ignored; with OPEN stored at 0, OPEN at
		// 3,000 is ignored and OPEN at 6,000 replaces it. A different event replaces the entry at
		// once.
		if (update != null && event == update.event && (now - update.timestamp) < PendingUpdate.INTERVAL * 5) {
			return;
		}

		pendingUpdates.put(deviceKey, new PendingUpdate(event, now));
		pendingUpdatesJob.schedule(PendingUpdate.INTERVAL);
	}

	/**
	 * Runs on the job thread: expires old entries, fetches each remaining device and pushes any
	 * changed devices to the UI.
	 */
	private void processPendingUpdates() {
		long now = System.currentTimeMillis();
		// An entry expires MAX_WAIT_TIME after its timestamp; an OPEN stored at 0 is dropped after
		// 60,000 ms.
		pendingUpdates.values().removeIf(u -> now > u.timestamp + PendingUpdate.MAX_WAIT_TIME);
		if (pendingUpdates.isEmpty()) {
			return;
		}

		if (DEBUG) System.out.println(Instant.now() + " CloudDevicesView.processPendingUpdates");
		CloudProvider.getInstance().connect().thenApply(cloud -> {
			Map<Integer, Device> updatedDevices = new HashMap<>();
			pendingUpdates.forEach((deviceKey, update) -> {
				try {
					Device device = cloud.devices().getDevice(deviceKey.getId());
					if (DEBUG) System.out.println(update.event + " " + device);
					// A device in the expected state ends its entry. One still in CLEANUP is shown
					// but keeps being polled; other devices wait for the next pass.
					if (update.event.isValid(device)) {
						pendingUpdates.remove(deviceKey, update);
						updatedDevices.put(device.getId(), device);
					} else if (device.getStatus() == Device.Status.CLEANUP) {
						updatedDevices.put(device.getId(), device);
					}
				} catch (CloudException e) {
					STPlugin.logNetworkError(e);
				}
			});
			return updatedDevices;

		}).whenComplete((updatedDevices, t) -> {
			// Polling continues at NEXT_INTERVAL while any entry remains, even when connecting
			// failed.
			if (!pendingUpdates.isEmpty()) {
				pendingUpdatesJob.schedule(PendingUpdate.NEXT_INTERVAL);
			}

			if (updatedDevices != null && !updatedDevices.isEmpty()) {
				// This callback is not async, so the view change is handed to uiExecutor.
				uiExecutor.execute(() -> updateDevicesInView(updatedDevices));
			}
		});
	}

	/**
	 * Copies fresh data into the Device objects already listed, matched by id, and refreshes only
	 * those rows; without a list as input nothing changes.
	 */
	private void updateDevicesInView(Map<Integer, Device> updatedDevices) {
		if (viewer.getInput() instanceof List) {
			List<Device> input = (List<Device>) viewer.getInput();
			for (Device device: input) {
				Device update = updatedDevices.get(device.getId());
				if (update != null) {
					device.update(update);
					viewer.update(device, null);
				}
			}

			Device selected = getSelectedDevice();
			if (selected != null && updatedDevices.containsKey(selected.getId())) {
				initOpenReleaseEnable();
			}
		}
	}

	/**
	 * The timestamp is the creation time, except for REFRESH entries from checkPendingUpdates,
	 * which are given a time in the future.
	 */
	private static class PendingUpdate {
		static final long INTERVAL = 1000;
		static final long NEXT_INTERVAL = 1500;
		/**
		 * 60 seconds; INTERVAL and NEXT_INTERVAL are milliseconds as well.
		 */
		static final long MAX_WAIT_TIME = 60 * 1000;

		final Event event;
		final long timestamp;

		/**
		 * isValid tells whether a freshly fetched device already shows the state the event waits
		 * for.
		 */
		enum Event {
			OPEN {
				@Override
				boolean isValid(Device device) {
					// Open is seen as done once any user holds the device.
					if (device.getCurrentUser() != null) {
						return true;
					}
					return false;
				}

			},

			RELEASE {
				@Override
				boolean isValid(Device device) {
					// Release is done only when no user holds the device and cleanup has finished.
					if ((device.getCurrentUser() == null) && (device.getStatus() != Device.Status.CLEANUP)) {
						return true;
					}
					return false;
				}

			},

			REFRESH {
				@Override
				boolean isValid(Device device) {
					// A device seen in cleanup only needs to leave CLEANUP.
					if (device.getStatus() != Device.Status.CLEANUP) {
						return true;
					}
					return false;
				}
			};

			abstract boolean isValid(Device device);
		}

		public PendingUpdate(Event event, long timestamp) {
			this.event = event;
			this.timestamp = timestamp;
		}

		@Override
		public String toString() {
			return event.toString();
		}
	}

	/**
	 * In milliseconds; used by refreshView to skip repeated non-forced loads.
	 */
	private static final long FOCUS_REFRESH_INTERVAL = 5_000;

	/**
	 * Name of the cloud job started when a device is opened.
	 */
	public static final String JOB_OPEN_DEVICE = "Opening device";
}

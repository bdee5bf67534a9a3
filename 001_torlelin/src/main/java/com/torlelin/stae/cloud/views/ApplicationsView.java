/*
 * Shows cloud applications and locally defined web applications as one form section per
 * application group, with buttons to install, launch, uninstall and delete on the active device.
 * refresh fetches the project's cloud applications in a background job, then on the UI thread
 * stores them and calls updateSections. updateSections merges the local web apps and cloud apps
 * that pass the OS filter into groups and reuses, creates or disposes Blocks to match. The
 * instrument and no-reset check boxes are kept per application id in this view's maps. Web apps
 * are stored as JSON in preferences, and dragging a section puts a test-code snippet into a Java
 * editor.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.pojo.app.ApplicationGroup;
import com.torlelin.cloud.v2.pojo.app.ApplicationGroupBuilder;
import com.torlelin.cloud.v2.pojo.app.LocalWebApplication;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.ide.cloud.CloudConnectionListener;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.core.Configuration;
import com.torlelin.stae.core.TestType;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.internal.java.JavaCodeDropListener;
import com.torlelin.stae.internal.java.JavaCodeTransfer;
import com.torlelin.stae.model.CurrentDeviceProvider;
import com.torlelin.stae.model.DeviceSelectionListener;
import com.torlelin.stae.model.ProjectModelProvider;
import com.torlelin.stae.ui.UIExecutor;
import com.torlelin.stae.views.BrowserSelectionDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;
import org.eclipse.ui.part.ViewPart;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class ApplicationsView extends ViewPart implements CloudConnectionListener, DeviceSelectionListener {

	private FormToolkit toolkit;
	private SharedScrolledComposite scrolled;
	private Composite content;
	/**
	 * Blocks are reused by position across updates, so after updateSections this list holds
	 * exactly one Block per displayed group, in display order.
	 */
	private final List<Block> blocks = new ArrayList<>();
	/**
	 * Rebuilt from scratch by mergeApps on every updateSections call.
	 */
	private List<ApplicationGroup> appsList = null;
	/**
	 * Null until the first fetch finishes, and set back to null when a fetch fails; applyFilter
	 * uses null to decide whether a full refresh is needed.
	 */
	private List<Application> cloudApps = null;
	private final List<LocalWebApplication> localWebApps = new ArrayList<>();
	private Action refreshAction;
	private Action androidFilterAction;
	private Action iosFilterAction;
	private Action uploadAction;
	private Action defineWebApplication;
	/**
	 * Keyed by the current application's id; a missing entry reads as false, and nothing in this
	 * class saves these maps.
	 */
	private final Map<Integer, Boolean> instrumentStatus = new HashMap<>();
	private final Map<Integer, Boolean> resetStatus = new HashMap<>();
	/**
	 * Keyed by the Base64 icon string; a null value records a string that failed to decode so it
	 * is not decoded again, and all non-null images are disposed in dispose().
	 */
	private final HashMap<String, Image> applicationImages = new HashMap<>();
	/**
	 * Written from the background refresh job and read on the UI thread, so it is atomic rather
	 * than a plain boolean.
	 */
	private final AtomicBoolean canUploadDeleteApplications = new AtomicBoolean();
	/**
	 * Replaced whole by configureFilter and deviceIsActive rather than edited in place, and read
	 * by mergeApps.
	 */
	private EnumSet<Device.OS> osFilter = EnumSet.allOf(Device.OS.class);

	public static final String ID = "com.torlelin.stae.cloud.views.ApplicationsView";
	/**
	 * Preference key holding the JSON array of local web applications.
	 */
	private static final String PREF_WEB_APPS = "web.apps";
	
	/**
	 * One collapsible section showing a single ApplicationGroup; setGroup can point it at a
	 * different group later, so every listener looks up the group through currentGroup at event
	 * time.
	 */
	static class Block {

		private final ApplicationsView view;
		private final Section section;
		private final ToolItem titem;
		final Label imageLabel;
		private final Label activityLabel;
		private final Label versionLabel;
		final Combo versionCombo;
		final Button instrumentButton;
		final Button resetButton;
		private final Button installButton;
		private final Button uninstallButton;
		private final Button deleteButton;
		/**
		 * Null until setGroup is first called; the buttons and the drag listener read it only
		 * through currentGroup.
		 */
		private ApplicationGroup appGroup;

		Block(ApplicationsView view,FormToolkit toolkit, Composite parent) {
			this.view = view;
			section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
			section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			ToolBar tbar = new ToolBar(section, SWT.FLAT | SWT.HORIZONTAL);
			titem = new ToolItem(tbar, SWT.NONE);
			titem.setEnabled(true);
			section.setTextClient(tbar);

			Composite client = toolkit.createComposite(section);
			client.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());
			
			activityLabel = toolkit.createLabel(client,null,SWT.BORDER);
			activityLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());

			Composite versionComposite = new Composite(client, SWT.NONE);
			versionComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			versionComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
			
			versionLabel = toolkit.createLabel(versionComposite, "Version:");
			versionLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			
			versionCombo = new Combo(versionComposite, SWT.READ_ONLY);
			versionCombo.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			versionCombo.addSelectionListener(new VersionSelectionListener(this, view));

			imageLabel = new Label(client,SWT.BORDER);
			// Spans three rows with a 100 by 100 hint, matching the size createImage scales icons
			// to.
			imageLabel.setLayoutData(GridDataFactory.fillDefaults().span(1, 3).hint(100, 100).create());

			Composite instrumentComposite = new Composite(client, SWT.NONE);
			instrumentComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			instrumentComposite.setLayout(GridLayoutFactory.fillDefaults().create());
			instrumentButton = toolkit.createButton(instrumentComposite, "Instrument", SWT.CHECK);
			// Writes into the view's instrumentStatus for whichever app is current when the box is
			// clicked.
			instrumentButton.addListener(SWT.Selection, e -> view.setInstrumented(currentGroup(), instrumentButton.getSelection()));
			
			Composite resetComposite = new Composite(client, SWT.NONE);
			resetComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			resetComposite.setLayout(GridLayoutFactory.fillDefaults().create());
			resetButton = toolkit.createButton(resetComposite, "Launch without reset", SWT.CHECK);
			resetButton.addListener(SWT.Selection, e -> view.setWithoutReset(currentGroup(), resetButton.getSelection()));

			Composite buttonComposite = new Composite(client, SWT.NONE);
			buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			buttonComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).equalWidth(true).create());

			installButton = toolkit.createButton(buttonComposite, null, SWT.NONE);
			installButton.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).create());
			installButton.setImage(STImage.ACTION_INSTALL.get());
			installButton.setToolTipText("Install");
			installButton.addListener(SWT.Selection, e -> view.installApp(currentGroup()));

			Button launchButton = toolkit.createButton(buttonComposite, null, SWT.NONE);
			launchButton.setImage(STImage.ACTION_LAUNCH.get());
			launchButton.setToolTipText("Launch");
			launchButton.addListener(SWT.Selection, e -> view.launchApp(currentGroup()));

			uninstallButton = toolkit.createButton(buttonComposite, null, SWT.NONE);
			uninstallButton.setImage(STImage.ACTION_UNINSTALL.get());
			uninstallButton.setToolTipText("Uninstall");
			uninstallButton.addListener(SWT.Selection, e -> view.uninstallApp(currentGroup()));

			deleteButton = toolkit.createButton(buttonComposite, null, SWT.NONE);
			deleteButton.setImage(STImage.ACTION_DELETE.get());
			deleteButton.setToolTipText("Delete");
			deleteButton.addListener(SWT.Selection, e -> {
				// The dialog receives deleteApp as its callback, and the list is reloaded only
				// when execute reports true.
				if (ApplicationDeleteDialog.execute(view.getViewSite().getShell(), currentGroup(), group -> view.deleteApp(group))) {
					view.refresh();
				}
			});
			
			section.setClient(client);
			
			// Makes the whole section a drag source carrying JavaCodeTransfer data; the text
			// itself is built only when a drop target asks for it in dragSetData.
			DragSource source = new DragSource(section, DND.DROP_COPY);
			source.setTransfer(new Transfer[] { JavaCodeTransfer.getInstance() });
			source.addDragListener(new ApplicationDragListener(this, view));
		}

		final ApplicationGroup currentGroup() {
			return appGroup;
		}
		
		/**
		 * Records the group and shows the section first; a group with a null name returns right
		 * after that, so its labels, image and buttons keep whatever the previous group set.
		 */
		public void setGroup(ApplicationGroup group) {
			appGroup = group;
			setVisible(true);
			boolean ios = group.getOsType() == Device.OS.IOS;
			if (group.getName() == null) {
				return;
			}
			
			// Web apps have no versions, icon or install step, so the version row is hidden, the
			// combo is emptied and the per-app buttons are disabled, while delete stays governed
			// by setDeleteEnabled.
			if (isWebApp(group)) {
				section.setText(ios ? "Safari" : "Chrome");
				versionLabel.setVisible(false);
				versionCombo.setVisible(false);
				activityLabel.setText(group.getName());
				instrumentButton.setEnabled(false);
				resetButton.setEnabled(false);
				installButton.setEnabled(false);
				uninstallButton.setEnabled(false);
				imageLabel.setImage((ios ? STImage.SAFARI : STImage.CHROME).get());
				versionCombo.setItems(new String[0]);
				versionCombo.setEnabled(false);
			} else {
				Application app = group.getCurrentApp();
				section.setText(processAppName(app.getApplicationName()));
				activityLabel.setText(app.getApplicationName());
				
				instrumentButton.setEnabled(true);
				resetButton.setEnabled(true);
				installButton.setEnabled(true);
				uninstallButton.setEnabled(true);
				
				instrumentButton.setSelection(view.isInstrumented(group));
				resetButton.setSelection(view.isWithoutReset(group));
				// The image comes from the view's cache, so it is shared between blocks and must
				// not be disposed here.
				imageLabel.setImage(view.createImage(app.getApplicationIcon()));
				
				versionLabel.setVisible(true);
				versionCombo.setVisible(true);
				
				String[] versions = group.getVersions();
				versionCombo.setItems(versions);
				// A group with one version shows the combo disabled; for example versions
				// {"1.0","2.0"} enable it and select index getCurrentIndex().
				versionCombo.setEnabled(versions.length > 1);
				versionCombo.select(group.getCurrentIndex());
			}
			
			titem.setImage((ios ? STImage.OS_IOS : STImage.OS_ANDROID).get());
		}

		/**
		 * Setting exclude removes a hidden section from the GridLayout so it takes up no space;
		 * the caller still has to reflow for this to show.
		 */
		public void setVisible(boolean visible) {
			section.setVisible(visible);
			GridData gd = (GridData) section.getLayoutData();
			if (gd != null) {
				gd.exclude = !visible;
			}
		}

		public void dispose() {
			section.dispose();
		}

		public void setDeleteEnabled(boolean enabled) {
			deleteButton.setEnabled(enabled);
		}

	}

	/**
	 * On a version change it moves the group's current index, then reloads the icon and both check
	 * boxes because those flags are looked up by the newly current application's id.
	 */
	private static class VersionSelectionListener extends SelectionAdapter {
		private final ApplicationsView.Block block;
		private final ApplicationsView view;

		VersionSelectionListener(ApplicationsView.Block block, ApplicationsView view) {
			this.block = block;
			this.view = view;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			ApplicationGroup g = block.currentGroup();
			g.setCurrentIndex(block.versionCombo.getSelectionIndex());
			block.imageLabel.setImage(view.createImage(g.getCurrentApp().getApplicationIcon()));

			block.instrumentButton.setSelection(view.isInstrumented(g));
			block.resetButton.setSelection(view.isWithoutReset(g));
		}
	}

	private static class ApplicationDragListener extends DragSourceAdapter {
		private final ApplicationsView.Block block;
		private final ApplicationsView view;

		ApplicationDragListener(ApplicationsView.Block block, ApplicationsView view) {
			this.block = block;
			this.view = view;
		}

		@Override
		public void dragStart(DragSourceEvent e) {
			// add drag enter listener so an application can be dropped into the java code.
			JavaCodeDropListener.installIntoActiveEditors();
		}

		/**
		 * Fills the drop data with the snippet for this block's group; an unsupported type or a
		 * null snippet sets doit to false, which cancels the drop.
		 */
		@Override
		public void dragSetData(DragSourceEvent e) {
			if (JavaCodeTransfer.getInstance().isSupportedType(e.dataType)) {
				String value = view.getApplicationDragData(block.currentGroup());
				if (value != null) {
					e.data = JavaCodeTransfer.createData(value);
					return;
				}
			}
			e.doit = false;
		}
	}

	/**
	 * Web apps are loaded before the first refresh so the first merge already includes them; the
	 * toolbar order follows the add calls.
	 */
	public void createPartControl(Composite parent) {
		loadWebApps();
		
		CloudProvider.getInstance().addCloudConnectionListener(this);
		CurrentDeviceProvider.getInstance().addDeviceSelectionListener(this);

		parent.setLayout(new FillLayout());

		toolkit = new FormToolkit(parent.getDisplay());
		// SharedScrolledComposite is abstract, so an empty anonymous subclass is created.
		scrolled = new SharedScrolledComposite(parent, SWT.V_SCROLL) {};
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		content = toolkit.createComposite(scrolled);
		content.setLayout(GridLayoutFactory.fillDefaults().create());
		scrolled.setContent(content);
		makeActions();
		IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
		manager.add(defineWebApplication);
		manager.add(uploadAction);
		manager.add(refreshAction);
		manager.add(androidFilterAction);
		manager.add(iosFilterAction);
		getViewSite().getActionBars().updateActionBars();
		refresh();
	}

	/**
	 * Rebuilds the filter from the two check boxes; with both unchecked the filter is empty and
	 * mergeApps returns no groups, so every block is disposed.
	 */
	private void configureFilter() {
		osFilter = EnumSet.noneOf(Device.OS.class);
		if (iosFilterAction.isChecked()) {
			osFilter.add(Device.OS.IOS);
		}
		if (androidFilterAction.isChecked()) {
			osFilter.add(Device.OS.ANDROID);
		}
	}

	private void makeActions() {

		uploadAction = new Action() {

			@Override
			public void run() {
				uploadApp();
			}

		};
		uploadAction.setText("Upload");
		uploadAction.setToolTipText("Upload");
		uploadAction.setImageDescriptor(STImage.ACTION_UPLOAD.getDescriptor());

		refreshAction = new Action() {
			public void run() {
				refresh();
			}
		};
		refreshAction.setText("Refresh");
		refreshAction.setToolTipText("Refresh");
		refreshAction.setImageDescriptor(STImage.ACTION_REFRESH.getDescriptor());
		
		defineWebApplication = new Action() {

			@Override
			public void run() {
				Shell shell = getSite().getShell();
				BrowserSelectionDialog dialog = new BrowserSelectionDialog(shell);
				if (dialog.open() == Dialog.OK) {
					LocalWebApplication app = new LocalWebApplication();
					app.setUrl(dialog.getUrl());
					app.setOsType(dialog.getOS());
					localWebApps.add(app);
					saveWebApps();
					updateSections();
				}
			}
		};
		defineWebApplication.setText("Create Web App");
		defineWebApplication.setToolTipText("Create Web App");
		defineWebApplication.setImageDescriptor(STImage.ACTION_ADD_WEB_APP.getDescriptor());

		androidFilterAction = new Action(null, Action.AS_CHECK_BOX) {

			@Override
			public void run() {
				configureFilter();
				applyFilter();
			}

		};

		// Both filter actions start checked, matching the initial all-OS filter.
		androidFilterAction.setChecked(true);
		androidFilterAction.setImageDescriptor(STImage.OS_ANDROID.getDescriptor());

		iosFilterAction = new Action(null, Action.AS_CHECK_BOX) {

			@Override
			public void run() {
				configureFilter();
				applyFilter();
			}
		};

		iosFilterAction.setImageDescriptor(STImage.OS_IOS.getDescriptor());
		iosFilterAction.setChecked(true);

	}

	/**
	 * Opens a file dialog in the user's home folder filtered to the plugin's application
	 * extensions; the upload runs as a cloud job and refresh runs afterwards on the UI executor
	 * bound to content.
	 */
	protected void uploadApp() {
		FileDialog fd = new FileDialog(getViewSite().getShell(), SWT.OPEN);
		fd.setText("Upload");
		fd.setFilterPath(System.getProperty("user.home"));
		fd.setFilterExtensions(new String[] { STPlugin.getValidApplicationExtensions() });
		String selected = fd.open();
		if (selected != null) {
			CloudProvider.getInstance().startJob("Upload application to the cloud", cloud -> {
					cloud.applications().upload(cloud.getProjectId(), new ApplicationUpload(new File(selected)));
					return cloud;
				}).thenRunAsync(this::refresh, UIExecutor.forControl(content));
		}
	}

	/**
	 * Returns code text depending on the project's test type: client calls for SEE_TEST,
	 * desired-capability lines otherwise. Returns null when no project is selected, or for a cloud
	 * app in the SEE_TEST branch whose OS is neither Android nor iOS. Continuation lines start
	 * with two tabs so they line up inside a method body.
	 */
	final String getApplicationDragData(ApplicationGroup group) {
		IProject project = ProjectModelProvider.getInstance().getProject();
		if (project == null) {
			return null;
		}
		
		boolean instrumented = isInstrumented(group);
		StringBuilder buf = new StringBuilder();
		if (Configuration.TYPE.get(project) == TestType.SEE_TEST) {
			if (isWebApp(group)) {
				LocalWebApplication app = (LocalWebApplication) group;
				if (app.getOsType() == Device.OS.ANDROID) {
					buf.append("client.launch(\"chrome:" + app.getUrl() + "\", false, false);\n");
				} else if (app.getOsType() == Device.OS.IOS) {
					buf.append("client.launch(\"safari:" + app.getUrl() + "\", false, false);\n");
				}
			} else {
				Application app = group.getCurrentApp();
				String appId;
				if (app.getOsType() == Device.OS.ANDROID) {
					appId = app.getName();
				} else if (app.getOsType() == Device.OS.IOS) {
					appId = app.getBundleIdentifier();
				} else {
					return null;
				}
				// For example an Android app named "demo" with version "2.1" gives "demo:2.1" for
				// install, while launch uses plain "demo"; without a version both use "demo".
				String appWithVersion = appId + (app.hasVersion() ? ":" + app.getVersion() : "");
				buf.append("client.install(\"cloud:" + appWithVersion + "\", " + instrumented + ", false);\n");
				buf.append("\t\tclient.launch(\"" + appId + "\", " + instrumented + ", true);\n");
			}
		} else {
			if (isWebApp(group)) {
				LocalWebApplication app = (LocalWebApplication) group;
				if (app.getOsType() == Device.OS.ANDROID) {
					buf.append("dc.setBrowserName(MobileBrowserType.CHROMIUM);\n");
				} else if (app.getOsType() == Device.OS.IOS) {
					buf.append("dc.setBrowserName(MobileBrowserType.SAFARI);\n");
				}
				buf.append("\t\t//Please place the followng line of code in your test method:\n");
				buf.append("\t\t//driver.get(\"" +  app.getUrl() + "\");\n");
			} else {
				Application app = group.getCurrentApp();
				if (app.getOsType() == Device.OS.ANDROID) {
					buf.append("dc.setCapability(MobileCapabilityType.APP, \"cloud:" + app.getName() + "\");\n");
					buf.append("\t\tdc.setCapability(AndroidMobileCapabilityType.APP_PACKAGE, \"" + app.getPackageName() + "\");\n");
					buf.append("\t\tdc.setCapability(AndroidMobileCapabilityType.APP_ACTIVITY, \""
							+ (app.getMainActivity() == null ? app.getName().split("/")[1] : app.getMainActivity()) + "\");");
				} else if (app.getOsType() == Device.OS.IOS) {
					buf.append("dc.setCapability(MobileCapabilityType.APP, \"cloud:" + app.getBundleIdentifier() + "\");\n");
					buf.append("\t\tdc.setCapability(IOSMobileCapabilityType.BUNDLE_ID, \"" + app.getBundleIdentifier() + "\");");
				}
				// Version and instrument capabilities are appended with a leading newline because
				// the previous line ends without one.
				if (app.hasVersion()) {
					buf.append("\n\t\tdc.setCapability(\"appVersion\", \"" + app.getVersion() + "\");");
				}
				if (instrumented) {
					buf.append("\n\t\tdc.setCapability(\"instrumentApp\", true);");
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Does nothing without an active device connection; errors from the install are logged and the
	 * job still ends with OK status.
	 */
	private void installApp(ApplicationGroup group) {
		DeviceConnection d = STPlugin.getActiveDeviceConnection(getSite().getPage());
		if (d == null) {
			return;
		}
		
		// The flag is read here on the UI thread so the job does not touch the HashMap from its
		// background thread.
		boolean instrument = isInstrumented(group);
		Job.create("Install", monitor -> {
			try {
				d.install(group.getCurrentApp(), instrument);
			} catch (Exception ioe) {
				STPlugin.logNetworkError(ioe);
			}
			return Status.OK_STATUS;
		}).schedule();
	}

	private void launchApp(ApplicationGroup group) {
		DeviceConnection d = STPlugin.getActiveDeviceConnection(getSite().getPage());
		if (d == null) {
			return;
		}
		
		boolean instrument = isInstrumented(group);
		// The check box means "without reset", so reset is its inverse: an unchecked box launches
		// with reset.
		boolean reset = !isWithoutReset(group);
		Job.create("Launch", monitor -> {
			try {
				if (isWebApp(group)) {
					d.launchUrl(((LocalWebApplication)group).getUrl());
				} else {
					d.launch(group.getCurrentApp(), instrument, reset);
				}
			} catch (Exception ioe) {
				STPlugin.logNetworkError(ioe);
			}
			return Status.OK_STATUS;
		}).schedule();
	}

	/**
	 * Uses the active Device's id, not a connection, and runs the uninstall as a cloud job that
	 * then writes a line to the plugin console.
	 */
	private void uninstallApp(ApplicationGroup group) {
		Device d = STPlugin.getActiveDevice(getSite().getPage());
		if (d == null) {
			return;
		}
		Application app = group.getCurrentApp();
		
		CloudProvider.getInstance().startJob("Uninstall", cloud -> {
			cloud.applications().uninstall(app.getId(), d.getId());
			MessageConsole console = STPlugin.getDefault().getConsole();
			console.activate();
			// The try-with-resources closes the stream, and an IOException from it is ignored so
			// the job still returns the cloud.
			try (MessageConsoleStream stream = console.newMessageStream()) {
				stream.println("Uninstall " + app.getName());
			} catch (IOException e) {
			}
			return cloud;
		});
	}

	/**
	 * Web apps are only removed from the local list and saved, giving an already completed future;
	 * cloud apps are deleted after CloudProvider connects, and the returned future finishes when
	 * that delete does.
	 */
	private CompletableFuture<?> deleteApp(ApplicationGroup group) {
		if (isWebApp(group)) {
			localWebApps.remove(group);
			saveWebApps();
			return CompletableFuture.completedFuture(null);
		}
		Application app = group.getCurrentApp();
		return CloudProvider.getInstance().connect().thenAccept(cloud -> cloud.applications().delete(app));
	}
	
	
	/**
	 * Web apps always give false; cloud apps give the stored value for their current application
	 * id, or false if none has been set.
	 */
	final boolean isInstrumented(ApplicationGroup group) {
		if (!isWebApp(group)) {
			Boolean value = instrumentStatus.get(group.getCurrentApp().getId());
			if (value != null) {
				return value;
			}
		}
		return false;
	}
	
	final boolean isWithoutReset(ApplicationGroup group) {
		if (!isWebApp(group)) {
			Boolean value = resetStatus.get(group.getCurrentApp().getId());
			if (value != null) {
				return value;
			}
		}
		return false;
	}
	
	/**
	 * Web apps are ignored here, so clicking their disabled-state check boxes could never store a
	 * flag.
	 */
	private void setInstrumented(ApplicationGroup group, boolean value) {
		if (!isWebApp(group)) {
			instrumentStatus.put(group.getCurrentApp().getId(), value);
		}
	}
	
	private void setWithoutReset(ApplicationGroup group, boolean value) {
		if (!isWebApp(group)) {
			resetStatus.put(group.getCurrentApp().getId(), value);
		}
	}

	/**
	 * Without a cached cloud list a full reload is needed; otherwise the filter is reapplied to
	 * the cached list without calling the cloud.
	 */
	private void applyFilter() {

		if (cloudApps == null) {
			refresh();
		} else {
			updateSections();
		}
	}
	
	/**
	 * Pairs the merged groups with blocks by index, creating blocks only when there are more
	 * groups than blocks. Delete stays enabled for web apps and depends on the user's permission
	 * for cloud apps.
	 */
	private void updateSections() {
		appsList = mergeApps();
		int index = 0;
		for (ApplicationGroup group : appsList) {
			Block block;
			if (index < blocks.size()) {
				block = blocks.get(index);
			} else {
				block = new Block(this, toolkit, content);
				blocks.add(block);
			}
			block.setGroup(group);
			block.setDeleteEnabled(isWebApp(group) || canUploadDeleteApplications.get());
			index++;
		}
		// Extra blocks are removed from the end: with 5 blocks and 3 groups, blocks 4 and 3 are
		// disposed.
		while (blocks.size() > index) {
			Block block = blocks.remove(blocks.size() - 1);
			block.dispose();
		}

		// Needed so sections made visible, added or removed are laid out again and the scroll area
		// resizes.
		scrolled.reflow(true);
	}

	/**
	 * Returns at once after the view is disposed. The job keeps only the apps usable by the
	 * current project. On any failure the permission is cleared and null is passed on, so only
	 * local web apps are shown. The UI step is guarded by content.
	 */
	private void refresh() {
		if (content.isDisposed()) {
			return;
		}
		
		CloudProvider.getInstance().startJob("Update applications", cloud -> {
				long projectId = cloud.getProjectId();
				canUploadDeleteApplications.set(cloud.currentUser().canUploadDeleteApplications());
				List<Application> list = cloud.applications().get();
				return list.stream()
						.filter(app -> app.canBeUsedByProject(projectId)).collect(Collectors.toList());
			}).exceptionally(t -> {
				canUploadDeleteApplications.set(false);
				return null;
			}).thenAcceptAsync(cloudApps -> {
				this.cloudApps = cloudApps;
				uploadAction.setEnabled(canUploadDeleteApplications.get());
				updateSections();
			}, UIExecutor.getInstance().guarded(content));
	}

	/**
	 * An empty filter gives no groups. Local web apps are added first in comparator order, then
	 * the cloud apps in their fetched order, and the builder forms the groups.
	 */
	private List<ApplicationGroup> mergeApps() {

		if (osFilter.isEmpty()) {
			return Collections.emptyList();
		}

		ApplicationGroupBuilder builder = new ApplicationGroupBuilder();

		localWebApps.stream().sorted(LocalWebApplication.comparator()).filter(app -> osFilter.contains(app.getOsType()))
				.forEach(webApp -> builder.add(webApp));

		if (cloudApps != null) {
			for (Application app : cloudApps) {
				if (osFilter.contains(app.getOsType())) {
					builder.add(app);
				}
			}
		}

		return builder.getGroups();
	}

	/**
	 * Decodes a Base64 icon, scales it to 100 by 100 and sets every edge pixel to pixel value 0 to
	 * draw a one-pixel frame. Results are cached by the encoded string, and null or empty input
	 * returns null without caching.
	 */
	final Image createImage(String encodedImage) {
		if (encodedImage == null || encodedImage.isEmpty()) {
			return null;
		}

		if (applicationImages.containsKey(encodedImage)) {
			return applicationImages.get(encodedImage);
		}

		try {
			ImageData imgData = new ImageData(new ByteArrayInputStream(Base64.getDecoder().decode(encodedImage)));
			imgData = imgData.scaledTo(100, 100);
			for (int j = 0; j < imgData.width; j++) {
				imgData.setPixel(j, 0, 0);
				imgData.setPixel(j, imgData.height - 1, 0);
			}
			for (int j = 0; j < imgData.height; j++) {
				imgData.setPixel(0, j, 0);
				imgData.setPixel(imgData.width - 1, j, 0);
			}
			Image img = new Image(content.getDisplay(), imgData);
			applicationImages.put(encodedImage, img);
			return img;
		} catch (Exception e) {
			STPlugin.log("Error creating application image",e);
		}
		// Reached only after decoding failed; the null entry makes later calls return null
		// straight from the cache.
		applicationImages.put(encodedImage, null);

		return null;
	}

	/**
	 * Only names containing a dot change: "com.example.app/.Main" loses "com." and everything from
	 * the first "/", giving "example.app", while "Calc/Main" is returned unchanged.
	 */
	private static String processAppName(String appName) {
		if (appName.contains(".")) {
			if (appName.startsWith("com.")) {
				appName = appName.substring(4);
			}
			appName = appName.split("/")[0];
		}

		return appName;
	}

	@Override
	public void setFocus() {
		content.setFocus();
	}

	/**
	 * Unregisters both listeners before disposing the cached images, skipping the null failure
	 * entries, and then the toolkit.
	 */
	@Override
	public void dispose() {
		CloudProvider.getInstance().removeCloudConnectionListener(this);
		CurrentDeviceProvider.getInstance().removeDeviceSelectionListener(this);
		applicationImages.values().stream().filter(Objects::nonNull).forEach(Image::dispose);
		applicationImages.clear();
		toolkit.dispose();
		super.dispose();
	}

	@Override
	public void cloudConnected() {
		refresh();
	}

	@Override
	public void cloudDisconnected() {
		refresh();
	}

	/**
	 * A null device shows every OS; otherwise only that device's OS. setChecked does not run the
	 * actions, so applyFilter is called here directly.
	 */
	@Override
	public void deviceIsActive(Device device) {
		if (device == null) {
			androidFilterAction.setChecked(true);
			iosFilterAction.setChecked(true);
			osFilter = EnumSet.allOf(Device.OS.class);
		} else {
			Device.OS os = device.getOs();
			androidFilterAction.setChecked(os == Device.OS.ANDROID);
			iosFilterAction.setChecked(os == Device.OS.IOS);
			osFilter = EnumSet.of(os);
		}
		applyFilter();
	}

	private static boolean isWebApp(ApplicationGroup group) {
		return group instanceof LocalWebApplication;
	}
	
	/**
	 * Clears the list first, so a missing or unparsable preference leaves no web apps; entries
	 * failing isValid are dropped.
	 */
	private void loadWebApps() {
		String appsStr = STPlugin.getDefault().getPreference(PREF_WEB_APPS, null);
		localWebApps.clear();
		if (appsStr == null || appsStr.isEmpty()) {
			return;
		}
		try {
			Gson gson = new Gson();
			// Gson parses the whole array before the loop runs, so a parse error adds nothing.
			LocalWebApplication[] apps = gson.fromJson(appsStr, LocalWebApplication[].class);
			if (apps != null) {
				for (LocalWebApplication app : apps) {
					if (app.isValid()) {
						localWebApps.add(app);
					}
				}
			}
		} catch (JsonParseException e) {
			STPlugin.log("Error parsing web applications",e);
		}
	}

	/**
	 * Writes the whole list as one JSON array under PREF_WEB_APPS; a failed flush is only logged
	 * and the in-memory list is kept.
	 */
	private void saveWebApps() {
		Preferences prefs = STPlugin.getCloudPreferences();
		prefs.put(PREF_WEB_APPS, new Gson().toJson(localWebApps));
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			STPlugin.log("Unable to save preferance",e);
		}
	}
}

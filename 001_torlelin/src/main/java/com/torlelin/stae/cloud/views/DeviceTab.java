/*
 * Embeds one remote cloud device in an editor tab: it builds the screen canvas, a vertical toolbar
 * and a status row, then forwards mouse, wheel, key, shortcut and drag-and-drop input to the
 * device's connection. The connection is looked up in the shared DeviceConnectionManager on every
 * action, so input does nothing until startOpenDeviceJob has connected and registered it. Slow
 * work (connecting, dumps, recording start and stop, reservation extension) runs in background
 * jobs, and each result is handed back to the SWT thread through uiExecutor before widgets are
 * touched. A daemon timer counts down the reservation and also delays view-port size messages;
 * recording state lives in isRecording and activeRecording and is mirrored in the toolbar by
 * updateRecordingUI.
 */
package com.torlelin.stae.cloud.views;

import static java.time.temporal.ChronoField.HOUR_OF_DAY;
import static java.time.temporal.ChronoField.MINUTE_OF_HOUR;
import static java.time.temporal.ChronoField.SECOND_OF_MINUTE;

import com.torlelin.cloud.v2.dump.DumpFile;
import com.torlelin.cloud.v2.dump.DumpMetadata;
import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.cloud.v2.repo.Page;
import com.torlelin.cloud.v2.repo.ProjectModel;
import com.torlelin.cloud.v2.screen.AppBlockNotification;
import com.torlelin.cloud.v2.screen.AppInstallNotification;
import com.torlelin.cloud.v2.screen.CommandNotification;
import com.torlelin.cloud.v2.screen.ConnectionProblemListener;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceConnectionManager;
import com.torlelin.cloud.v2.screen.DeviceInfo;
import com.torlelin.cloud.v2.screen.DeviceKey;
import com.torlelin.cloud.v2.screen.DeviceStatusNotification;
import com.torlelin.cloud.v2.screen.DumpMode;
import com.torlelin.cloud.v2.screen.DumpResponse;
import com.torlelin.cloud.v2.screen.MessageType;
import com.torlelin.cloud.v2.screen.ScreenConfig;
import com.torlelin.cloud.v2.screen.Shortcut;
import com.torlelin.ide.cloud.CloudJob;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.cloud.views.recording.wizard.CapabilitiesWizard;
import com.torlelin.stae.cloud.views.recording.wizard.RecordWizardDialog;
import com.torlelin.stae.compatibility.Controls;
import com.torlelin.stae.editors.Dump;
import com.torlelin.stae.editors.DumpEditorInput;
import com.torlelin.stae.editors.TestEditor;
import com.torlelin.stae.editors.TestEditorInput;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.model.CurrentDeviceProvider;
import com.torlelin.stae.model.ProjectModelProvider;
import com.torlelin.stae.ui.UIExecutor;
import com.torlelin.stae.views.RepositoryView;
import com.torlelin.util.uniquexpath2.XpathEvaluator;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.ide.IDE;

public class DeviceTab {

	/**
	 * Time limit handed to every dump request made from this tab.
	 */
	private static final int WAIT_FOR_DUMP_TIMEOUT = 60_000;

	private final IWorkbenchPartSite site;
	private final Device device;
	/**
	 * Passed to the dump jobs so that dumps for the same device are run under this rule.
	 */
	private final DeviceSchedulingRule schedulingRule;
	/**
	 * Runs tasks on the SWT thread that owns the tab item; background callbacks use it before
	 * touching any widget.
	 */
	private final Executor uiExecutor;
	private final ScreenCanvas screenCanvas;
	private final ToolBar toolBar;
	private final Label messageLabel;
	private final ToolItem adhocCheck;
	private final ToolItem startRecording;
	/**
	 * Daemon thread that drives the one-second countdown and the delayed view-port messages; once
	 * cancelled, it accepts no new tasks.
	 */
	private final Timer timer;
	private final Label timeLeftLabel;
	private final Label connectionProblemLabel;
	private final CTabItem deviceItem;
	/**
	 * Most recently scheduled view-port task, kept so that a newer resize can cancel it.
	 */
	private TimerTask sendClientViewPortSizeTask;
	private final ImageCheckboxContext startRecordingState; 
	private final ToolItem startRecordingWithWizard;
	private DeviceInfo deviceInfo;
	/**
	 * Local wall-clock time, in milliseconds, at which the reservation ends; -1 means unknown. It
	 * is volatile because job threads write it and the timer thread reads it.
	 */
	private volatile long timeToReservationEnd = -1;
	/**
	 * True between a mouse down that was sent successfully and the next mouse up or key press, so
	 * only drags produce move events.
	 */
	private boolean touchDown = false;
	/**
	 * Flipped by the record button before the start or stop job runs, and reset when a start fails
	 * or a recording finishes.
	 */
	private AtomicBoolean isRecording = new AtomicBoolean(false);
	/**
	 * Editor input of the recording in progress, or null when none; stopRecordingInt does nothing
	 * while it is null.
	 */
	private IEditorInput activeRecording = null;
	
	public ToolItem getAdHoc() {
		return adhocCheck;
	}

	public Device getDevice() {
		return device;
	}

	//Time formatter for 'HH:mm:ss' format
	private final static DateTimeFormatter TIME_FORMATTER = new DateTimeFormatterBuilder().appendValue(HOUR_OF_DAY, 2)
			.appendLiteral(':').appendValue(MINUTE_OF_HOUR, 2).appendLiteral(':').appendValue(SECOND_OF_MINUTE, 2)
			.toFormatter();

	/**
	 * Builds the whole tab on the SWT thread (Display.getCurrent is used), selects it, and starts
	 * the countdown timer. The device is not connected here; startOpenDeviceJob must be called
	 * afterwards.
	 */
	public DeviceTab(final Device device, CTabFolder tabFolder, IWorkbenchPartSite site) {
		this.device = device;
		this.schedulingRule = new DeviceSchedulingRule(device);
		this.site = site;

		deviceItem = new CTabItem(tabFolder, SWT.CLOSE);
		deviceItem.setData(device);
		deviceItem.setText(device.getName());
		// Cancels the timer when the tab closes, so its daemon thread does not outlive the tab.
		deviceItem.addListener(SWT.Dispose, e -> endTimer());
		// Bound to the tab item, so tasks are executed on the display thread of that item.
		uiExecutor = UIExecutor.forControl(deviceItem);
		Composite container = new Composite(tabFolder, SWT.NONE);
		container.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(2).create());

		screenCanvas = new ScreenCanvas(container, SWT.NO_BACKGROUND);
		screenCanvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT | SWT.VERTICAL | SWT.WRAP | SWT.TOP);
		Composite messageComposite = new Composite(container, SWT.NONE);
		messageComposite.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).extendedMargins(0, 0, 0, 0).create());
		GridData gd_composite = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1);
		gd_composite.heightHint = 24;
		messageComposite.setLayoutData(gd_composite);
		connectionProblemLabel = new Label(messageComposite, SWT.NONE);
		connectionProblemLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		connectionProblemLabel.setText("Connection Stability - Reconnecting...");
		connectionProblemLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		connectionProblemLabel.setVisible(false);

		messageLabel = new Label(messageComposite, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		timeLeftLabel = new Label(messageComposite, SWT.NONE);
		timeLeftLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// The timer thread is named after the device and is a daemon, so it never keeps the JVM
		// alive.
		timer = new Timer(device.getName() + " clock timer", true);
		// Fires every second after a one-second delay; ticks are skipped while the reservation end
		// is unknown (-1) and the label update is posted to the SWT thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (timeToReservationEnd <= 0) {
					return;
				}

				uiExecutor.execute(() -> updateTimeLeft());
			}
		}, 1000, 1000);

		registerMouseListener();

		screenCanvas.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		toolBar.setSize(30, 100);
		toolBar.setLayoutData(GridDataFactory.fillDefaults().align(SWT.END, SWT.FILL).create());
		ToolItem dumpPush = new ToolItem(toolBar, 1);
		dumpPush.setImage(STImage.DUMP.get());
		dumpPush.setToolTipText("Dump UI");
		dumpPush.addListener(SWT.Selection, e -> generateDump());

		new ToolItem(toolBar, SWT.SEPARATOR);

		ToolItem homePush = new ToolItem(toolBar, 1);
		homePush.setImage(STImage.ACTION_HOME.get());
		homePush.setToolTipText("Home");
		// Every shortcut button shares DeviceEventAction, which just sends its Shortcut over the
		// current connection.
		homePush.addSelectionListener(new DeviceEventAction(Shortcut.HOME));

		// Back and Recent Apps buttons are added only for Android devices.
		if (device.getOs() == Device.OS.ANDROID) {
			ToolItem backPush = new ToolItem(toolBar, 1);
			backPush.setImage(STImage.ACTION_BACK.get());
			backPush.setToolTipText("Back");
			backPush.addSelectionListener(new DeviceEventAction(Shortcut.BACK));

			ToolItem recentPush = new ToolItem(toolBar, 1);
			recentPush.setImage(STImage.ACTION_SWITCH.get());
			recentPush.setToolTipText("Recent Apps");
			recentPush.addSelectionListener(new DeviceEventAction(Shortcut.RECENT_APPS));
		}

		ToolItem powerPush = new ToolItem(toolBar, 1);
		powerPush.setImage(STImage.ACTION_POWER.get());
		powerPush.setToolTipText("Power");
		powerPush.addSelectionListener(new DeviceEventAction(Shortcut.POWER));

		ToolItem unlockPush = new ToolItem(toolBar, 1);
		unlockPush.setImage(STImage.ACTION_UNLOCK.get());
		unlockPush.setToolTipText("Unlock");
		unlockPush.addSelectionListener(new DeviceEventAction(Shortcut.UNLOCK));

		ToolItem rotatePush = new ToolItem(toolBar, 1);
		rotatePush.setImage(STImage.ACTION_ROTATION.get());
		rotatePush.setToolTipText("Rotate");
		rotatePush.addSelectionListener(new DeviceEventAction(Shortcut.CHANGE_ORIENTATION));

		ToolItem infoPush = new ToolItem(toolBar, 1);
		infoPush.setImage(STImage.ACTION_INFO.get());
		infoPush.setToolTipText("Device Information");
		// Shows nothing until deviceInfo has arrived from the connection.
		infoPush.addListener(SWT.Selection, e -> {
			if (deviceInfo == null) {
				return;
			}
			DeviceInfoDialog dialog = new DeviceInfoDialog(site.getShell());
			ScreenConfig screenConfig = screenCanvas.getScreenConfig();
			// Orders the dimensions smaller first, so a 1920 by 1080 screen config is shown as
			// "1080x1920"; an empty string is used when no screen config exists yet.
			final String screenSize = screenConfig != null ? Math.min(screenConfig.getWidth(), screenConfig.getHeight())
					+ "x" + Math.max(screenConfig.getWidth(), screenConfig.getHeight()) : "";
			dialog.setValues(deviceInfo.getName(), deviceInfo.getOs(), deviceInfo.getOsVersion(), deviceInfo.getModel(),
					screenSize, deviceInfo.getCategory(), deviceInfo.getUid());
			dialog.open();
		});

		ToolItem extendPush = new ToolItem(toolBar, 1);
		extendPush.setImage(STImage.ACTION_EXTEND.get());
		extendPush.setToolTipText(DeviceMessages.extendReservation);
		extendPush.addListener(SWT.Selection, e -> extendReservation());

		new ToolItem(toolBar, SWT.SEPARATOR);

		adhocCheck = new ToolItem(toolBar, 33);
		adhocCheck.setImage(STImage.ACTION_STAR_18PX.get());
		adhocCheck.setToolTipText("Overwrite capabilities");

		startRecording = new ToolItem(toolBar, 1);
		startRecording.addListener(SWT.Selection, e -> switchRecordingState());
		// Starts in the unchecked state, showing the record image and "Start recording" tooltip.
		startRecordingState = new ImageCheckboxContext(startRecording, STImage.ACTION_STOP.get(), STImage.ACTION_RECORD_18PX.get(), "Stop recording on this device", "Start recording on this device");
		startRecordingWithWizard = new ToolItem(toolBar, 9);
		startRecordingWithWizard.setImage(STImage.ACTION_RECORD_WITH_OPTIONS.get());
		startRecordingWithWizard.setToolTipText("Capabilities Wizard");
		startRecordingWithWizard.addListener(SWT.Selection, e -> startRecordingWithCapabilitiesWizard());		
		
		deviceItem.setControl(container);
		// Disposing the tab item also disposes the content composite created here.
		deviceItem.addListener(SWT.Dispose, e -> container.dispose());

		tabFolder.setSelection(deviceItem);
	}

	/**
	 * getAndSet stores the negated flag and returns the old value: false starts a recording, true
	 * stops the current one.
	 */
	private void switchRecordingState() {
		if(!isRecording.getAndSet(!isRecording.get()))
			startRecording();
		else
			stopRecordingInt();
	}
	
	/**
	 * Ignored while recording. The wizard button stays disabled while the dialog runs and is
	 * enabled again only if the dialog closes without OK; the wizard's result comes back through
	 * handleRecordingResult with exception handling turned off.
	 */
	private void startRecordingWithCapabilitiesWizard() {
		if(isRecording.get()) {
			return;
		}
		
		startRecordingWithWizard.setEnabled(false);
		
		CapabilitiesWizard wizard = new CapabilitiesWizard(device,
				(testFile, t) -> handleRecordingResult(testFile, t, false));
		RecordWizardDialog wizardDialog = new RecordWizardDialog(toolBar.getShell(),
				wizard);
		
		if(wizardDialog.open() != Window.OK)
			startRecordingWithWizard.setEnabled(true);
		
	}
	
	/**
	 * Starts a fresh recording in a cloud job, then processes the new test file on the SWT thread.
	 */
	private void startRecording() {
		final DeviceConnection deviceConnection = getDeviceConnection();
		if (deviceConnection == null) {
			return;
		}

		CloudJob.start(DeviceMessages.reocrderSession_jobStarting, e -> {
			return deviceConnection.startRecording(null);
		}).whenCompleteAsync((newTest, t) -> {
			handleRecordingResult(newTest, t, true);
		}, uiExecutor);
	}

	/**
	 * On success wraps the new test in an editor input, opens it in the test editor and switches
	 * the UI to recording. Errors are reported only when handleExceptionResult is true: the
	 * toolbar path passes true and resets isRecording, while the wizard callback passes false, so
	 * a failure there changes nothing here.
	 */
	private void handleRecordingResult(final TestDevelopmentFile newTest, final Throwable t, boolean handleExceptionResult) {
		if (t != null && handleExceptionResult) {
			isRecording.set(false);
			STPlugin.log("Unable to start recording", t);
			MessageDialog.openError(site.getShell(), "Error", "Failed to start recording"); //$NON-NLS-1$
		} else if (t == null) {

			try {
				activeRecording = new TestEditorInput(newTest);
				IDE.openEditor(site.getPage(), activeRecording, "com.torlelin.stae.editors.TestEditor", true);
				isRecording.set(true);
				updateRecordingUI(true);

			} catch (Exception e) {
				STPlugin.log(e);
				MessageDialog.openError(site.getShell(), "Error", "Error Starting Recording"); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Resumes recording into an existing test file whose editor input is already open; on success
	 * that input becomes activeRecording and the UI switches to recording.
	 */
	public void continueRecording(final TestDevelopmentFile testFile, final IEditorInput input) {
		final DeviceConnection deviceConnection = getDeviceConnection();
		if (deviceConnection == null) {
			return;
		}

		CloudJob.start(DeviceMessages.reocrderSession_jobStarting, e -> {
			return deviceConnection.startRecordingTo(testFile);
		}).whenCompleteAsync((newTest, t) -> {
			if (t != null) {
				STPlugin.log("Unable to start recording", t);
				MessageDialog.openError(site.getShell(), "Error", "Failed to start recording"); //$NON-NLS-1$
			} else {
				try {
					activeRecording = input;									
					isRecording.set(true);
					updateRecordingUI(true);
					
				} catch (Exception e) {
					STPlugin.log(e);
					MessageDialog.openError(site.getShell(), "Error", "Error Starting Recording"); //$NON-NLS-1$
				}
			}
		}, uiExecutor);
	}

	/*
	 * UI changes that would change when the device start/ends recording.
	 */
	private void updateRecordingUI(boolean recording) {
		// Applied together so that canvas, tab icon, toggle button and wizard button all show the
		// same state; the wizard button is disabled while recording.
		screenCanvas.setRecording(recording);
		deviceItem.setImage(recording ? STImage.ACTION_RECORD_16PX.get() : null);
		startRecordingState.setChecked(recording);
		startRecordingWithWizard.setEnabled(!recording);	
	}
	
	/**
	 * Does nothing when no recording is active. Without a connection the recording is finished
	 * locally at once; otherwise the editor is finished after the stop job completes, whether it
	 * succeeded or failed.
	 */
	private void stopRecordingInt() {

		if (activeRecording == null)
			return;

		final DeviceConnection deviceConnection = getDeviceConnection();
		if (deviceConnection == null) {
			finishRecording();
			return;
		}

		CloudJob.start(DeviceMessages.reocrderSession_jobEnding, () -> deviceConnection.stopRecording())
				.whenCompleteAsync((result, t) -> {
					finishRecording();
				}, uiExecutor);
	}

	/**
	 * Looks up the editor showing activeRecording in the active page and tells it to stop. If no
	 * such editor exists, findEditor returns null and the call throws; that is logged and the
	 * local state is still reset.
	 */
	private void finishRecording() {
		try {
			TestEditor editor = (TestEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findEditor(activeRecording);
			editor.stopRecording();
		} catch (Exception e) {
			STPlugin.log("Could not find recording editor", e);
		}

		stopRecording();
	}

	/**
	 * Clears the active recording and returns the toolbar and canvas to the idle state; the flag
	 * is reset last.
	 */
	public void stopRecording() {
		activeRecording = null;
		updateRecordingUI(false);
		isRecording.set(false);
	}

	/**
	 * Asks the user for confirmation before extending. A server error text is shown in the message
	 * label; on success the countdown target is recomputed and the label cleared.
	 */
	private void extendReservation() {
		final DeviceConnection deviceConnection = getDeviceConnection();
		if (deviceConnection == null) {
			return;
		}

		if (!MessageDialog.openQuestion(site.getShell(), DeviceMessages.extendReservation,
				DeviceMessages.extendReservation_confirm)) {
			return;
		}

		CloudJob.start(DeviceMessages.extendReservation_jobName, () -> deviceConnection.extendReservation())
				.whenCompleteAsync((result, t) -> {
					if (t != null) {
						STPlugin.log("Unable to extend reservation", t);
					} else if (result != null) {
						if (result.getError() != null) {
							messageLabel.setText(result.getError());
						} else if (result.getReservationEnd() != 0) {
							// Uses the server's own remaining time rather than its absolute end
							// time, so client clock skew does not matter: end 1,600,000 with
							// server time 1,000,000 places the end 600,000 ms (10 minutes) after
							// the local now.
							timeToReservationEnd = System.currentTimeMillis()
									+ (result.getReservationEnd() - result.getServerTime());
							messageLabel.setText("");
						}
					}
				}, uiExecutor);

	}

	/**
	 * Runs on the SWT thread each tick. Once the end has passed or the label is disposed it
	 * cancels the timer, which also stops the delayed view-port scheduling.
	 */
	private void updateTimeLeft() {
		long millis = timeToReservationEnd - System.currentTimeMillis();

		if (millis < 0 || timeLeftLabel.isDisposed()) {
			endTimer();
			return;
		}

		long inHours = TimeUnit.MILLISECONDS.toHours(millis);
		long inMinutes = TimeUnit.MILLISECONDS.toMinutes(millis);

		// Splits the remainder into fields: 3,723,000 ms gives 1 hour, 62 - 60 = 2 minutes and
		// 3723 - 3720 = 3 seconds, shown as "01:02:03".
		String hms = String.format("%02d:%02d:%02d", inHours, inMinutes - TimeUnit.HOURS.toMinutes(inHours),
				TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(inMinutes));
		timeLeftLabel.setText(hms);
		Controls.requestLayout(timeLeftLabel);
	}

	/**
	 * Connects in a cloud job: registers listeners, connects with a 30-second limit, reads device
	 * info, registers the connection with the manager, then waits for the first screen. Any
	 * failure closes the canvas and stops the connection through the final whenComplete.
	 */
	public void startOpenDeviceJob(final DeviceConnection connection) {
		CloudProvider.getInstance().startJob("Opening device", cloud -> {
			// Progress is split into ten units; five are reported before connecting and two after.
			SubMonitor monitor = SubMonitor.convert(cloud.monitor, 10);

			monitor.worked(5);
			cloud.checkCanceled();
			try {
				// Listeners are attached before connect so that any message delivered once the
				// connection opens already has a handler.
				connection.setConnectionProblemListener(new ConnectionProblemHandler(this));
				connection.addCloseListener(this::connectionClosed);
				connection.addMessageListener(MessageType.COMMAND, this::onMessage);
				connection.addMessageListener(MessageType.APP_BLOCK, this::onAppBlock);
				connection.addMessageListener(MessageType.APP_INSTALL, this::onAppInstall);
				connection.addMessageListener(MessageType.DEVICE_STATUS, m -> {
					screenCanvas.setOffline(m.getStatus() == DeviceStatusNotification.Status.OFFLINE);
				});

				connection.connect(screenCanvas, 30_000);
				DeviceInfo initData = connection.waitForDeviceInfo();
				if (initData != null) {
					deviceInfo = initData;
					if (initData.getReservationEnd() != 0) {
						timeToReservationEnd = System.currentTimeMillis()
								+ (initData.getReservationEnd() - initData.getServerTime());
					}
				}
			} catch (Exception ex) {
				STPlugin.logNetworkError(ex);
				screenCanvas.close(DeviceMessages.ScreenCanvas_connectionError);
				uiExecutor.execute(() -> MessageDialog.openError(site.getShell(), "Connection error",
						"Cloud device open error: " + ex.getMessage()));
				throw new OperationCanceledException();
			}
			monitor.worked(2);

			// Only after this call does getDeviceConnection find the connection, so toolbar and
			// mouse actions before it have no effect.
			DeviceConnectionManager.getInstance().addConnection(connection);

			cloud.checkCanceled();

			monitor.setTaskName("Wait for first screen");
			boolean imageInit = false;
			// Polls every 100 ms for the first screen config, for at most 1200 rounds (about 120
			// seconds), checking for cancellation each round.
			for (int i = 0; i < 1200; i++) {
				cloud.checkCanceled();
				if (screenCanvas.getScreenConfig() == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new OperationCanceledException("Interrupted");
					}
				} else {
					imageInit = true;
					break;
				}
			}
			monitor.done();
			if (!imageInit) {
				screenCanvas.close(DeviceMessages.ScreenCanvas_timeout);
				uiExecutor.execute(() -> MessageDialog.openError(site.getShell(), "Connection timeout",
						"Device connection timeout."));
				throw new OperationCanceledException();
			}
			// The first view-port size is sent right away; later resizes are debounced through
			// scheduleSendClientViewPortSize.
			uiExecutor.execute(() -> {
				sendClientViewPortSize();
				screenCanvas.addListener(SWT.Resize, e -> scheduleSendClientViewPortSize());
			});
			// Device-change listeners are notified only after the first screen has arrived.
			CurrentDeviceProvider.getInstance().deviceChanged(device);
		}).whenComplete((result, t) -> {
			if (t != null) {
				screenCanvas.close(DeviceMessages.ScreenCanvas_connectionError);
				stopDeviceConnection();
			}
		});

	}

	/**
	 * Reports the canvas size in pixels to the device; skipped while there is no registered
	 * connection.
	 */
	private void sendClientViewPortSize() {
		final DeviceConnection connection = getDeviceConnection();
		if (connection != null) {
			Point size = screenCanvas.getSize();
			connection.sendScaleMessage(size.x, size.y);
		}
	}

	/**
	 * Debounces resizes: each call cancels the pending task, so only the size 1.5 seconds after
	 * the last resize is sent.
	 */
	private void scheduleSendClientViewPortSize() {
		if (sendClientViewPortSizeTask != null) {
			sendClientViewPortSizeTask.cancel();
		}
		sendClientViewPortSizeTask = new TimerTask() {
			@Override
			public void run() {
				uiExecutor.execute(() -> sendClientViewPortSize());
			}
		};
		try {
			timer.schedule(sendClientViewPortSizeTask, 1500);
		} catch (IllegalStateException e) {
			// the timer ended with the reservation countdown or the connection
			sendClientViewPortSize();
		}
	}

	final void showConnectionProblem() {
		uiExecutor.execute(() -> connectionProblemLabel.setVisible(true));
	}

	final void hideConnectionProblem() {
		uiExecutor.execute(() -> connectionProblemLabel.setVisible(false));
	}

	/**
	 * Maps the close code to a user message: 4001 means the reservation ended, 1006 a lost
	 * connection, otherwise the server's reason or a default when that is null or empty. Then, on
	 * the SWT thread, recording is stopped and all toolbar buttons and status labels are cleared.
	 */
	private void connectionClosed(int statusCode, String reason) {
		stopDeviceConnection();
		if (statusCode == 4001) {
			reason = DeviceMessages.ClosedReason_reservationEnded;
		} else if (statusCode == 1006) {
			reason = DeviceMessages.ClosedReason_connectionLost;
		} else if (reason == null || reason.isEmpty()) {
			reason = DeviceMessages.ClosedReason_default;
		}
		screenCanvas.close(reason);
		uiExecutor.execute(() -> {
			stopRecordingInt();

			for (ToolItem button : toolBar.getItems()) {
				button.setEnabled(false);
			}
			timeLeftLabel.setText("");
			Controls.requestLayout(timeLeftLabel);
			connectionProblemLabel.setVisible(false);
		});

	}

	/**
	 * Shows the command text from the device in the message label.
	 */
	private void onMessage(CommandNotification m) {
		uiExecutor.execute(() -> messageLabel.setText(m.getContent()));

	}

	/**
	 * The block message is cleared after 5 seconds, but only if the label still shows it, so a
	 * newer message is kept.
	 */
	private void onAppBlock(AppBlockNotification m) {
		uiExecutor.execute(() -> {
			String message = "The application you are trying to access is blocked by the system administrator.";
			messageLabel.setText(message);
			Display.getCurrent().timerExec(5000, () -> {
				if (!messageLabel.isDisposed() && message.equals(messageLabel.getText())) {
					messageLabel.setText("");
				}
			});
		});
	}

	/**
	 * Writes each non-empty install result to the plugin console as "HH:mm:ss [device name]
	 * result"; the name part is left out until device info exists.
	 */
	private void onAppInstall(AppInstallNotification m) {
		if (m.getResult() == null || m.getResult().isEmpty())
			return;

		StringBuilder buffer = new StringBuilder();
		buffer.append(TIME_FORMATTER.format(LocalTime.now()));
		// Reads the field once, so the null check and the use see the same value.
		DeviceInfo deviceInfo = this.deviceInfo;
		if (deviceInfo != null) {
			buffer.append(" [").append(deviceInfo.getName()).append("]");
		}
		buffer.append(' ').append(m.getResult()).append('\n');

		MessageConsole console = STPlugin.getDefault().getConsole();
		console.activate();
		// Errors from closing the stream are ignored.
		try (MessageConsoleStream stream = console.newMessageStream();) {
			stream.print(buffer.toString());
		} catch (IOException e) {
		}
	}

	public ScreenCanvas getScreenCanvas() {
		return screenCanvas;
	}

	/**
	 * Wires canvas input to the device. Canvas coordinates are divided by the canvas scale to get
	 * image pixels: at scale 0.5 a click at x = 100 is sent as x = 200.
	 */
	private void registerMouseListener() {
		screenCanvas.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				final DeviceConnection deviceConnection = getDeviceConnection();
				if (deviceConnection == null) {
					return;
				}
				if (!touchDown) {
					return;
				}
				int x = (int) (e.x / screenCanvas.getScale());
				int y = (int) (e.y / screenCanvas.getScale());
				try {
					deviceConnection.sendMouseEvent(DeviceConnection.MOUSE_MOVE, x, y,
							screenCanvas.getImageWidth(), screenCanvas.getImageHeight());
				} catch (Exception e1) {
					STPlugin.log("Unable to send mouse event", e1);
				}
			}
		});

		screenCanvas.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				final DeviceConnection deviceConnection = getDeviceConnection();
				if (deviceConnection == null) {
					return;
				}
				touchDown = false;
				int x = (int) (e.x / screenCanvas.getScale());
				int y = (int) (e.y / screenCanvas.getScale());
				try {
					deviceConnection.sendMouseEvent(DeviceConnection.MOUSE_UP, x, y, screenCanvas.getImageWidth(),
							screenCanvas.getImageHeight());
				} catch (IOException e1) {
					STPlugin.log("Unable to send mouse event", e1); //$NON-NLS-1$
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
				final DeviceConnection deviceConnection = getDeviceConnection();
				if (deviceConnection == null) {
					return;
				}
				int x = (int) (e.x / screenCanvas.getScale());
				int y = (int) (e.y / screenCanvas.getScale());
				try {
					deviceConnection.sendMouseEvent(DeviceConnection.MOUSE_DOWN, x, y, screenCanvas.getImageWidth(),
							screenCanvas.getImageHeight());
					// Set only after the down event was sent, so a failed send does not start a
					// drag.
					touchDown = true;
				} catch (IOException e1) {
					STPlugin.log("Unable to send mouse event", e1); //$NON-NLS-1$
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		screenCanvas.addListener(SWT.MouseWheel, event -> sendScrollEvent(event));
		screenCanvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				final DeviceConnection deviceConnection = getDeviceConnection();
				if (deviceConnection == null) {
					return;
				}
				deviceConnection.sendKeyPress(e.character);
				// A key press ends any drag in progress, so further moves are not sent as touch
				// moves.
				touchDown = false;

			}
		});

		// Accepts text dropped on the screen; the text is resolved to repository objects, which
		// are searched in a fresh dump and highlighted.
		DropTarget target = new DropTarget(screenCanvas, DND.DROP_COPY);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void drop(DropTargetEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
					String text = (String) event.data;
					if (text == null || text.isEmpty()) {
						return;
					}
					CloudJob
							.start(DeviceMessages.DeviceTab_FetchingDump, schedulingRule,
									() -> {
										final List<Obj> objs = calculateXPath(text);
										return query(objs);
									})
							.thenAcceptAsync(r -> {
								// Found nodes are highlighted on the screen; objects not found are
								// passed to the repository view, if it is open.
								screenCanvas.setTemporaryHighlighting(r.found);
								RepositoryView view = STPlugin.findView(site.getPage(), RepositoryView.class);
								if (view != null) {
									view.updateErrorObj(r.notFound);
								}

							}, uiExecutor);

				}
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				// Forces copy, the only operation this target accepts.
				event.detail = DND.DROP_COPY;
			}
		});
	}

	/**
	 * Converts SWT wheel clicks to device scroll steps: the count is divided by 3 and rounded away
	 * from zero, then multiplied by 120. A count of 5 gives ceil(1.67) = 2, so 240; -1 gives
	 * floor(-0.33) = -1, so -120. Returns false when there is no connection or sending fails.
	 */
	private boolean sendScrollEvent(Event event) {
		int wheelCount = (int) (event.count < 0 ? Math.floor((float) event.count / 3) : Math.ceil((float) event.count / 3));
		final DeviceConnection deviceConnection = getDeviceConnection();
		if (deviceConnection == null) {
			return false;
		}

		try {
			int x = (int) (event.x / screenCanvas.getScale());
			int y = (int) (event.y / screenCanvas.getScale());
			deviceConnection.sendMouseEvent(DeviceConnection.MOUSE_WHEEL_SCROLL, x, y, screenCanvas.getImageWidth(),
					screenCanvas.getImageHeight(), 0, wheelCount * 120,
					(event.stateMask & (SWT.CTRL | SWT.COMMAND)) > 0, (event.stateMask & SWT.ALT) > 0, (event.stateMask & SWT.SHIFT) > 0);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private List<Obj> calculateXPath(final String text) {
		IProject project = ProjectModelProvider.getInstance().getProject();
		if (project == null) {
			return Collections.emptyList();
		}
		ProjectModel<?> model = ProjectModelProvider.getInstance().getModel(project);
		// A repository call takes precedence over a page call when both occur in the text.
		if (!text.startsWith("//*")) { //$NON-NLS-1$
			int repoStartIndex = text.indexOf("in.Repo.obj(\""); //$NON-NLS-1$
			int pageStartIndex = text.indexOf("in.Repo.verifyPage(driver, \""); //$NON-NLS-1$

			if (repoStartIndex >= 0) {
				// Takes the name between the opening marker and the next closing quote-paren: for
				// in.Repo.obj("Login.button") the name is Login.button.
				int endIndex = text.indexOf("\")", repoStartIndex + "in.Repo.obj(\"".length()); //$NON-NLS-1$ //$NON-NLS-2$
				if (endIndex != -1) {
					final String objFullName = text.substring(repoStartIndex + "in.Repo.obj(\"".length(), endIndex); //$NON-NLS-1$
					try {
						Obj obj = model.getObjByName(objFullName);
						if (obj != null) {
							return Collections.singletonList(obj);
						}
					} catch (Exception e) {
						STPlugin.log("Unable to get all obj from model", e); //$NON-NLS-1$
					}
				}
			} else if (pageStartIndex == -1) {
				try {
					Obj obj = model.getObjByName(text);
					if (obj != null) {
						return Collections.singletonList(obj);
					}
				} catch (Exception e) {
					STPlugin.log("Unable to get obj from model", e); //$NON-NLS-1$
				}
			} else {
				int endIndex = text.indexOf("\")", pageStartIndex + "in.Repo.verifyPage(driver, \"".length()); //$NON-NLS-1$ //$NON-NLS-2$
				if (endIndex != -1) {
					final String pageName = text.substring(pageStartIndex + "in.Repo.verifyPage(driver, \"".length(), //$NON-NLS-1$
							endIndex);
					try {
						Page[] pages = model.getPages();
						// The first page with a matching name supplies all of its objects.
						for (Page p : pages) {
							if (pageName.equals(p.getName())) {
								return p.getObjs();
							}
						}
					} catch (Exception e) {
						STPlugin.log("Unable to get all screens from model", e); //$NON-NLS-1$
					}
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Runs the query in a cloud job under the device rule, highlights found nodes on the canvas
	 * thread, and completes with the objects that matched no node.
	 */
	public CompletableFuture<List<Obj>> processXpaths(List<Obj> objs) {

		final CompletableFuture<QueryResult> result = CloudJob.start(DeviceMessages.DeviceTab_FetchingDump,
				schedulingRule,
				() -> query(objs));
		result.thenAcceptAsync(r -> screenCanvas.setTemporaryHighlighting(r.found),
				UIExecutor.forControl(screenCanvas));
		return result.thenApply(r -> r.notFound);
	}

	/**
	 * Takes one dump and evaluates each object's XPath against its default tree. Objects with no
	 * match go to notFound; all matched nodes go to found, so a node matched by two objects
	 * appears twice. Without a connection every object is reported as not found.
	 */
	private QueryResult query(final List<Obj> objs) {
		final DeviceConnection deviceConnection = getDeviceConnection();
		if (deviceConnection == null) {
			return new QueryResult(Collections.emptyList(), objs);
		}

		DumpResponse response = deviceConnection.dump(WAIT_FOR_DUMP_TIMEOUT);
		XpathEvaluator<DumpNode> evaluator = response.getDefaultDump().createXPathEvaluator();
		QueryResult result = new QueryResult();

		for (final Obj obj : objs) {
			final List<DumpNode> selection = evaluator.evaluate(obj.toXpath());
			if (selection.isEmpty()) {
				result.notFound.add(obj);
			} else {
				result.found.addAll(selection);
			}
		}

		return result;
	}

	/**
	 * found holds matched dump nodes and notFound the objects with no match.
	 */
	private static class QueryResult {
		final List<DumpNode> found;
		final List<Obj> notFound;

		QueryResult() {
			found = new ArrayList<>();
			notFound = new ArrayList<>();
		}

		QueryResult(List<DumpNode> found, List<Obj> notFound) {
			this.found = found;
			this.notFound = notFound;
		}
	}

	/**
	 * Looked up on every call, so a stopped or replaced connection is picked up at once; null
	 * until the open job registers one.
	 */
	private DeviceConnection getDeviceConnection() {
		return DeviceConnectionManager.getInstance().getConnection(device);
	}

	/**
	 * Returns null until device info has arrived, so dumps taken earlier carry no metadata.
	 */
	private DumpMetadata newDumpMetadata() {
		if (deviceInfo == null) {
			return null;
		}
		return new DumpMetadata(deviceInfo.getOs(), deviceInfo.getAgentVersion(), deviceInfo.getModel(),
				deviceInfo.getUid(), System.currentTimeMillis());
	}
	
	/**
	 * Captures the current screen image first, then requests a dump in both modes, packs both into
	 * a dump file, writes it to a temporary file and opens it in the dump editor. The image is
	 * disposed on every path, including when there is no connection.
	 */
	private void generateDump() {
		Image dumpImage = screenCanvas.getImage();
		if (dumpImage == null) {
			return;
		}
		
		final DeviceConnection deviceConnection = getDeviceConnection();
		if (deviceConnection == null) {
			dumpImage.dispose();
			return;
		}

		CloudJob
				.start("Get dump from the device", schedulingRule,
						m -> deviceConnection.dump(WAIT_FOR_DUMP_TIMEOUT, DumpMode.BOTH))
				.thenApply(dumpResponse -> new DumpFile(newDumpMetadata(), Dump.FORMAT, dumpImage, dumpResponse))
				.handleAsync((dumpFile, t) -> {
					if (t != null) {
						STPlugin.log("Unable to generate dump", t);
						MessageDialog.openError(site.getShell(), "Error", "Fail to perform dump operation"); //$NON-NLS-1$
					} else {
						try {
							File file = File.createTempFile(device.getName(), ".dump");
							// The temporary file is removed when the JVM exits.
							file.deleteOnExit();
							dumpFile.writeTo(file);
							IDE.openEditor(site.getPage(), new DumpEditorInput(file, "Unsaved dump",
									 LocalTime.now().truncatedTo(ChronoUnit.SECONDS).toString()), "com.torlelin.stae.editors.DumpEditor");
						} catch (Exception e) {
							STPlugin.log(e);
							MessageDialog.openError(site.getShell(), "Error", "Error saving dump"); //$NON-NLS-1$
						}
					}
					dumpImage.dispose();
					return null;
				}, UIExecutor.forControl(screenCanvas));
	}

	/**
	 * Cancelling is final: after this, scheduling on the timer throws IllegalStateException, which
	 * scheduleSendClientViewPortSize handles.
	 */
	private void endTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Asks the manager to stop this device's connection on the common pool, then ends the timer.
	 */
	void stopDeviceConnection() {
		DeviceConnectionManager.getInstance().stop(new DeviceKey(device), ForkJoinPool.commonPool());
		endTimer();
	}
	
	private class DeviceEventAction extends SelectionAdapter {
		private final Shortcut shortcut;

		public DeviceEventAction(Shortcut shortcut) {
			this.shortcut = shortcut;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			final DeviceConnection deviceConnection = getDeviceConnection();
			if (deviceConnection == null) {
				return;
			}
			deviceConnection.sendShortcut(shortcut);
		}
	}	
	
	/**
	 * Makes a push tool item act like a toggle by swapping its image and tooltip; it holds no
	 * checked flag of its own, the caller supplies the state.
	 */
	private class ImageCheckboxContext
	{
		private Image checkedImage;
		private Image uncheckedImage;
		private String checkedToolTip;
		private String uncheckedToolTip;
		private ToolItem item;
		
		public ImageCheckboxContext(ToolItem item, Image checked, Image unchecked, String checkedToolTip, String uncheckedToolTip) {
			checkedImage = checked;
			this.checkedToolTip = checkedToolTip;
			uncheckedImage = unchecked;
			this.uncheckedToolTip = uncheckedToolTip;
			this.item = item;
			setChecked(false);
		}
	
		public void setChecked(boolean check)
		{
			if(check)
			{
				item.setImage(checkedImage);
				item.setToolTipText(checkedToolTip);
			}
			else
			{
				item.setImage(uncheckedImage);
				item.setToolTipText(uncheckedToolTip);
			}
		}
	}

	/**
	 * Turns connection problem and recovery events into a log entry plus showing or hiding the red
	 * reconnecting label; the label changes are posted to the SWT thread by the tab.
	 */
	private static class ConnectionProblemHandler implements ConnectionProblemListener {

		private final DeviceTab tab;

		ConnectionProblemHandler(DeviceTab t) {
			tab = t;
		}

		@Override
		public void onConnectionProblem() {
			STPlugin.logWarningMessage("Connection problem was detected - Trying to reconnect...");
			tab.showConnectionProblem();
		}

		@Override
		public void onConnectionProblemResolved() {
			STPlugin.logInfo("Connection problem was resolved successfully");
			tab.hideConnectionProblem();
		}
	}
}

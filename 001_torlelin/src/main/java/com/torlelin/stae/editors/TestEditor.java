/*
 * Opens a recorded UI test in an Eclipse editor, either from a workspace file or from a
 * TestEditorInput that carries an in-memory TestDevelopmentFile. The editor shows the test's
 * commands in a checkbox table and the selected command's properties in a second table. Toolbar
 * buttons, a popup menu and key listeners hand edits to TestDevelopmentFileEditOperations, which
 * calls back refreshInput to redraw the tables and mark the editor dirty. While the file has this
 * editor registered as its UpdateListener, onUpdate queues the same refresh on the UI thread. init
 * must run before createPartControl, because the edit operations and the commands table are built
 * from the loaded file. Saving writes to disk and switches the input to a FileEditorInput, which
 * running a test requires.
 */
package com.torlelin.stae.editors;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.SupportedCommands;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.cloud.v2.recorder.UpdateListener;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.actions.RecorderTestRunner;
import com.torlelin.stae.cloud.views.DeviceTab;
import com.torlelin.stae.cloud.views.DevicesView;
import com.torlelin.stae.cloud.views.SaveTestWizard;
import com.torlelin.stae.compatibility.Viewers;
import com.torlelin.stae.editors.listener.TestEditorKeyBoardListener;
import com.torlelin.stae.editors.operation.TestDevelopmentFileEditOperations;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.model.CurrentDeviceProvider;
import com.torlelin.stae.ui.UIExecutor;
import com.torlelin.stae.views.CapabilityManagerView;
import com.torlelin.stae.views.CodeExportView;
import com.torlelin.stae.views.TestDataViewPart;
import com.torlelin.stae.views.TestDevelopmentLabelProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.internal.ui.util.CoreUtility;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class TestEditor extends EditorPart implements UpdateListener {

    public static final char EXTENSION_SEPARATOR = '.';
    private static final int NOT_FOUND = -1;
    public static final String EDITOR_ID = "com.torlelin.stae.editors.TestEditor";
    /**
     * Property rows are Map.Entry objects for recorded element identifiers. A row whose key string
     * is one of these names opens no inline editor; argument rows are not checked against this
     * list.
     */
    private static final List<String> NON_EDITABLE = Arrays.asList("ElementIdentifier", "Context");
    private TestDevelopmentFile testDevelopmentFile;
    /**
     * Set to true by every refreshInput and by stopRecording, and set to false only by init and a
     * successful saveToFile.
     */
    private boolean dirty;
    /**
     * The flag can be set before any widget exists, for example by init. createPartControl later
     * applies it to the toolbar through setRecordingState.
     */
    private boolean recording = false;
    private CheckboxTableViewer commandsViewer;
    private SashForm sashForm;
    private ToolBar testToolbar;
    private TableViewer commandPropertiesViewer;
    private ToolItem toggleCheck;
    private ToolItem continueRecording;
    private ToolItem addCommand;
    /**
     * Holds the check state that the next press of Select All applies. It starts false, so the
     * first press unchecks every row.
     */
    private boolean selectAll = false;
    private Image checkAll;
    private Image uncheckAll;
    /**
     * Cached by getActiveDeviceTab and cleared when stopRecordingInt ends a recording, so the next
     * recording looks up the current device again.
     */
    private DeviceTab deviceTab;
    private UIExecutor uiExecutor;
    private Menu popupMenu;
    private TestEditorKeyBoardListener keyListener;
    private TestDevelopmentFileEditOperations editOperations;
    /**
     * Holds the commands the user has unchecked. The check-state provider reports every other
     * element as checked, so newly added commands appear checked. As a HashSet, it matches
     * commands by equals and hashCode.
     */
    private final Set<Object> uncheckedCommands = new HashSet<>();

    @Override
    public void onUpdate() {
        // refreshInput touches SWT widgets, so it is posted to the display thread instead of
        // running on the caller's thread.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                refreshInput();
            }
        });
    }

    @Override
    public void dispose() {
        // Stops any recording first, so the file listener is removed and the device tab is
        // stopped. The companion views are then detached from this editor before the part is
        // disposed.
        stopRecordingInt();
        clearTestViews();
        super.dispose();
    }

    /**
     * Does nothing unless recording. If a device tab can be resolved, it also stops recording
     * there. The cached tab is then dropped.
     */
    private void stopRecordingInt() {
        if (recording) {
            DeviceTab tab = getActiveDeviceTab();
            if (tab != null) {
                tab.stopRecording();
            }
            stopRecording();
            deviceTab = null;
        }
    }

    /**
     * Unlike stopRecordingInt, it does not touch the device tab. It only detaches from the file,
     * resets the toolbar and marks the editor dirty, because recorded commands are unsaved.
     */
    public void stopRecording() {
        if (testDevelopmentFile != null) {
            testDevelopmentFile.deregisterListener(this);
        }
        updateRecordingUI(false);
        dirty = true;
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    private void updateRecordingUI(boolean onOff) {
        // The same button shows a stop icon and "Stop Recording" while recording, and a record
        // icon and "Continue Recording" otherwise.
        continueRecording.setImage(onOff ? STImage.ACTION_STOP.get() : STImage.ACTION_RECORD_16PX.get());
        continueRecording.setToolTipText((onOff ? "Stop" : "Continue") + " Recording");
        setRecordingState(onOff);
    }

    private void setRecordingState(boolean onOff) {
        recording = onOff;
        if (testToolbar != null && !testToolbar.isDisposed()) {
            // While recording, every toolbar item except Add Command is disabled, including the
            // Continue Recording button itself. continueExistingRecording therefore enables that
            // button again after this runs.
            for (ToolItem item : testToolbar.getItems()) {
                if (!addCommand.equals(item)) {
                    item.setEnabled(!onOff);
                }
            }
        }
        if (popupMenu != null && !popupMenu.isDisposed()) {
            popupMenu.setEnabled(!onOff);
        }
        // Each widget and editOperations may still be null when init calls this before
        // createPartControl. The guards let init store only the flag.
        if (editOperations != null) {
            editOperations.enableEditOperations(!onOff);
        }
    }

    /**
     * Needs a device tab for the current device. When one is found, the UI enters recording mode,
     * the tab resumes recording into this file with the current input, and the editor listens for
     * updates. With no current device, a warning is shown instead.
     */
    private void continueExistingRecording() {
        DeviceTab tab = getActiveDeviceTab();
        if (tab != null) {
            updateRecordingUI(true);
            // Enabled again here because updateRecordingUI(true) just disabled every item other
            // than Add Command.
            continueRecording.setEnabled(true);
            tab.continueRecording(testDevelopmentFile, getEditorInput());
            testDevelopmentFile.registerListener(this);
        } else {
            recording = false;
            showWarning(getSite().getShell(), "There is no active device.");
        }
    }

    /**
     * Resolves the tab lazily and caches it. It returns null when CurrentDeviceProvider has no
     * current device. A null result from the view is not cached, so the lookup is tried again on
     * the next call.
     */
    private synchronized DeviceTab getActiveDeviceTab() {
        if (deviceTab == null) {
            Device device = CurrentDeviceProvider.getInstance().currentDevice();
            if (device != null) {
                // Opening the Devices view is a side effect of the lookup; the view must be shown
                // so its active tab for the device can be found.
                DevicesView devicesView = STPlugin.showView(getSite().getPage(), DevicesView.class);
                deviceTab = devicesView.getActiveDeviceTab(device);
            }
        }
        return deviceTab;
    }

    private void showWarning(Shell parentShell, String message) {
        MessageBox messageBox = new MessageBox(parentShell, SWT.ICON_WARNING | SWT.OK | SWT.APPLICATION_MODAL);
        messageBox.setText("Continue Recording Error");
        messageBox.setMessage(message);
        messageBox.open();
    }

    public void enableContinueRecording(boolean enabled) {
        // The button state follows isDirty() rather than the argument. After a successful save,
        // dirty is false and the button is enabled; if a Save As is cancelled, dirty stays true
        // and the button is disabled.
        uiExecutor.execute(() -> {
            if (isDirty()) {
                continueRecording.setEnabled(false);
            } else {
                continueRecording.setEnabled(true);
            }
        });
    }

    /**
     * Save the Eclipse File representation
     */
    public void doSave(IProgressMonitor progressMonitor) {
        // A file-backed input is written in place. Any other input, such as an unsaved recording,
        // goes through the Save As wizard. Failures are logged and shown in an error dialog, and
        // the monitor is always marked done.
        try {
            progressMonitor.beginTask("Saving file", 100);
            if (getEditorInput() instanceof IFileEditorInput) {
                IFile iFile = ((IFileEditorInput) getEditorInput()).getFile();
                saveToFile(iFile, progressMonitor);
            } else {
                doSaveAs();
            }
            enableContinueRecording(true);
        } catch (Exception e) {
            STPlugin.log("failed to save test", e);
            MessageDialog.openError(getSite().getShell(), "Error", "Failed to save test: " + e.getMessage());
        } finally {
            progressMonitor.done();
        }
    }

    public void doSaveAs() {
        try {
            // The wizard calls back with the chosen file, or null when none is chosen. A missing
            // parent folder is created first. The file's base name is stored as the "testName"
            // capability before writing, so it is saved with the test. For example, "login.test"
            // gives "login".
            IWizard newWizard = new SaveTestWizard(iFile -> {
                if (iFile != null) {
                    IContainer parent = iFile.getParent();
                    if (parent.getType() == IResource.FOLDER) {
                        CoreUtility.createFolder((IFolder) parent, true, true, null);
                    }
                    String fileNameWithoutExtension = getFileBaseName(iFile.getName());
                    testDevelopmentFile.getTestCapabilities().put("testName", fileNameWithoutExtension);
                    saveToFile(iFile, null);
                }
            });
            WizardDialog dialog = new WizardDialog(null, newWizard);
            dialog.open();
        } finally {
            // Runs even if the wizard throws, so the capability and code views pick up the
            // possibly changed testName.
            updateTestViews();
        }
    }

    private void saveToFile(IFile iFile, IProgressMonitor progressMonitor) throws IOException, CoreException {
        // The file is written straight to the file-system location. refreshLocal then brings the
        // workspace's view of the resource in line with the new contents; a null monitor from
        // doSaveAs is accepted there.
        TestDevelopmentFile.saveToFile(testDevelopmentFile, iFile.getLocation().toFile());
        iFile.refreshLocal(IResource.DEPTH_ONE, progressMonitor);
        // dirty is cleared before PROP_DIRTY fires, so listeners read the new clean state.
        // Replacing the input with a FileEditorInput lets later saves and test runs use this file
        // directly.
        dirty = false;
        setInputWithNotify(new FileEditorInput(iFile));
        setPartName(getEditorInput().getName());
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    /**
     * Cuts the name at the last dot. "suite.v2.test" becomes "suite.v2", a name with no dot comes
     * back whole, ".hidden" becomes an empty string, and null gives null.
     */
    private static String getFileBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf(EXTENSION_SEPARATOR);
        if (index == NOT_FOUND) {
            return fileName;
        }
        return fileName.substring(0, index);
    }

    /**
     * Initialize the editor from the eclipse input source
     */
    public void init(IEditorSite iEditorSite, IEditorInput iEditorInput) throws PartInitException {
        // Only workspace-file inputs and in-memory TestEditorInputs are accepted; any other input
        // fails part creation.
        if (!(iEditorInput instanceof IFileEditorInput) && !(iEditorInput instanceof TestEditorInput)) {
            throw new PartInitException("Unsupported Input");
        }
        setSite(iEditorSite);
        setInput(iEditorInput);
        if (iEditorInput instanceof TestEditorInput) {
            // An in-memory input comes from a recording that is in progress, so the editor starts
            // in recording mode and is not dirty. No widgets exist yet, so only the flag is
            // stored.
            testDevelopmentFile = ((TestEditorInput) iEditorInput).getTestDevelopmentFile();
            dirty = false;
            setRecordingState(true);
        } else {
            setRecordingState(false);
            try {
                IFile f = ((IFileEditorInput) iEditorInput).getFile();
                // Both streams are closed by try-with-resources. Any read or parse failure is
                // rethrown as a PartInitException, so a broken file does not open.
                try (InputStream is = f.getContents(); BufferedInputStream bis = new BufferedInputStream(is)) {
                    testDevelopmentFile = TestDevelopmentFile.readFromStream(bis);
                }
                dirty = false;
            } catch (Exception e) {
                throw new PartInitException("Failed to load test file", e);
            }
        }
        if (testDevelopmentFile != null) {
            // The listener is registered for both kinds of input, so file updates refresh the
            // editor even when it is not recording.
            testDevelopmentFile.registerListener(this);
        }
        updateTitle();
        updateTestViews();
    }

    private void updateTitle() {
        setPartName(getEditorInput().getName());
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    public TestDevelopmentFile getTestDevelopmentFile() {
        return testDevelopmentFile;
    }

    public void createPartControl(Composite parent) {
        uncheckAll = STImage.CHECK_ALL.get();
        checkAll = STImage.CHECK_NONE.get();
        parent.setLayout(new FillLayout());
        sashForm = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        sashForm.SASH_WIDTH = 20;
        final Composite leftPart = new Composite(sashForm, SWT.NONE);
        final GridLayout leftLayout = new GridLayout();
        leftLayout.marginLeft = 1;
        leftPart.setLayout(leftLayout);
        testToolbar = new ToolBar(leftPart, SWT.HORIZONTAL | SWT.RIGHT | SWT.SHADOW_IN);
        testToolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        final Composite commandsTableContainer = new Composite(leftPart, SWT.SHADOW_ETCHED_IN);
        commandsTableContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
        commandsViewer = CheckboxTableViewer.newCheckList(
                commandsTableContainer, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        // Built from the testDevelopmentFile that init loaded. It reads the current selection
        // through getSelectedCommands and redraws through refreshInput.
        editOperations = new TestDevelopmentFileEditOperations(testDevelopmentFile, this::getSelectedCommands, this::refreshInput);
        keyListener = new TestEditorKeyBoardListener(editOperations);
        commandsViewer.getControl().addKeyListener(keyListener);
        // Check marks are worked out again from uncheckedCommands on every refresh, so a refresh
        // or reorder keeps the user's unchecked rows.
        commandsViewer.setCheckStateProvider(new ICheckStateProvider() {
            @Override
            public boolean isChecked(Object element) {
                return !uncheckedCommands.contains(element);
            }

            @Override
            public boolean isGrayed(Object element) {
                return false;
            }
        });
        commandsViewer.addCheckStateListener(e -> rememberCheckState(e.getElement(), e.getChecked()));
        final Composite rightPart = new Composite(sashForm, SWT.NONE);
        final GridLayout rightLayout = new GridLayout();
        rightLayout.marginRight = 1;
        rightPart.setLayout(rightLayout);
        final Label label = new Label(rightPart, SWT.NONE);
        label.setText("Command Properties");
        Table commandPropertiesTable = new Table(rightPart, SWT.BORDER | SWT.FULL_SELECTION);
        commandPropertiesTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        commandPropertiesTable.setHeaderVisible(true);
        commandPropertiesTable.setLinesVisible(true);
        commandPropertiesViewer = new TableViewer(commandPropertiesTable);
        // The properties table gets its own listener instance, which wraps the same
        // editOperations, so the same keys act on the selected commands from either table.
        commandPropertiesViewer.getControl().addKeyListener(new TestEditorKeyBoardListener(editOperations));
        sashForm.SASH_WIDTH = 3;
        // The toolbar must exist before setRecordingState so its items take on the stored
        // recording flag. The commands table is bound last, after the properties viewer it feeds
        // has been set up.
        populateTestToolbar();
        setRecordingState(recording);
        initCommandPropertiesTable();
        initCommandsTable();
    }

    private void populateTestToolbar() {
        toggleCheck = createToolItem(testToolbar, "Select All", "", uncheckAll, e -> toggleSelection(), SWT.PUSH);
        addCommand = createToolItem(testToolbar, "Add Command", "", STImage.ACTION_ADD_COMMAND.get(), null, SWT.DROP_DOWN | 1);
        Menu commandDropDownMenu = fillCommandDropDownList();
        // The drop-down menu is parented to the shell rather than the toolbar, so it is disposed
        // explicitly along with the toolbar.
        testToolbar.addDisposeListener(e -> commandDropDownMenu.dispose());
        // Any selection on the Add Command item, arrow or body, pops the command menu just below
        // the item.
        addCommand.addListener(SWT.Selection, e -> displayCommandMenu(commandDropDownMenu));
        createToolItem(testToolbar, "Move Up", "", STImage.ACTION_UP_16PX.get(), e -> editOperations.moveCommands(true), SWT.PUSH);
        createToolItem(testToolbar, "Move Down", "", STImage.ACTION_DOWN_16PX.get(),
                e -> editOperations.moveCommands(false), SWT.PUSH);
        createToolItem(testToolbar, "Delete", "", STImage.ACTION_DELETE.get(),
                e -> editOperations.deleteSelectedCommands(), SWT.PUSH);
        createToolItem(testToolbar, "Duplicate", "", STImage.ACTION_COPY_16PX.get(),
                e -> editOperations.duplicateCommands(), SWT.PUSH);
        createToolItem(testToolbar, "Edit Capabilities", "", STImage.TEST_EDIT_CAPABILITIES_16PX.get(),
                e -> STPlugin.showViewNoFocus(getSite().getPage(), CapabilityManagerView.class), SWT.LEFT | SWT.PUSH);
        // One button both starts and stops recording, choosing by the recording flag when clicked.
        continueRecording = createToolItem(testToolbar, "Continue Recording", "", STImage.ACTION_RECORD_16PX.get(), e -> {
            if (!recording) {
                continueExistingRecording();
            } else {
                stopRecordingInt();
            }
        }, SWT.PUSH | 1);
        new ToolItem(testToolbar, SWT.SEPARATOR);
        createToolItem(testToolbar, "Run Test", "Run Test", STImage.ACTION_RUN_TEST.get(), e -> runTest(), SWT.PUSH);
        // enableContinueRecording depends on this executor, so it is only usable after
        // createPartControl.
        uiExecutor = UIExecutor.getInstance();
    }

    public Menu fillCommandDropDownList() {
        // Uses addCommand.getParent(), so this must run after the Add Command item has been
        // created. The menu lists six commands in a fixed order.
        Menu menu = new Menu(addCommand.getParent().getShell());
        addCommand(menu, SupportedCommands.CLICK);
        addCommand(menu, SupportedCommands.SEND_KEYS);
        addCommand(menu, SupportedCommands.SEND_KEYS_TO);
        addCommand(menu, SupportedCommands.MOVE_TO);
        addCommand(menu, SupportedCommands.MOVE);
        addCommand(menu, SupportedCommands.DEVICE_ACTION);
        return menu;
    }

    public void addCommand(Menu menu, SupportedCommands command) {
        MenuItem commandItem = new MenuItem(menu, SWT.PUSH);
        commandItem.setText(command.getPrettyName());
        commandItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                editOperations.addNewCommand(command);
            }
        });
    }

    private void displayCommandMenu(Menu menu) {
        Rectangle rect = addCommand.getBounds();
        // Anchors the menu at the item's bottom-left corner in toolbar coordinates, then converts
        // it to display coordinates. For example, bounds x=40, y=0, height=22 give (40, 22) before
        // conversion.
        Point pt = new Point(rect.x, rect.y + rect.height);
        pt = testToolbar.toDisplay(pt);
        menu.setLocation(pt.x, pt.y);
        menu.setVisible(true);
    }

    private ToolItem createToolItem(ToolBar toolbar, String tooltip, String text, Image img, Listener listener, int style) {
        ToolItem ti = new ToolItem(toolbar, style);
        ti.setToolTipText(tooltip);
        ti.setText(text);
        ti.setImage(img);
        // A null listener adds no selection handling; Add Command passes null and attaches its own
        // listener afterwards.
        if (listener != null) {
            ti.addListener(SWT.Selection, listener);
        }
        return ti;
    }

    /** Remembers an unchecked command, so the check-state provider answers it unchecked after a refresh. */
    private void rememberCheckState(Object command, boolean checked) {
        if (checked) {
            uncheckedCommands.remove(command);
        } else {
            uncheckedCommands.add(command);
        }
    }

    private void toggleSelection() {
        // Applies the pending state to every row, in both the widget and uncheckedCommands, then
        // flips the flag. The icon then shows the action the next press will take.
        for (TableItem item : commandsViewer.getTable().getItems()) {
            item.setChecked(selectAll);
            rememberCheckState(item.getData(), selectAll);
        }
        selectAll = !selectAll;
        toggleCheck.setImage(selectAll ? checkAll : uncheckAll);
    }

    private void runTest() {
        // Collects checked command rows in table order and runs them as a full run. Nothing
        // happens when no row is checked.
        TableItem[] items = commandsViewer.getTable().getItems();
        List<RecordedCommand> checkedCommands = new LinkedList<>();
        for (TableItem item : items) {
            if (item.getChecked() && item.getData() instanceof RecordedCommand) {
                checkedCommands.add((RecordedCommand) item.getData());
            }
        }
        if (!checkedCommands.isEmpty()) {
            runCommands(checkedCommands, true);
        }
    }

    public List<RecordedCommand> getSelectedCommands() {
        IStructuredSelection selection = Viewers.getStructuredSelection(commandsViewer);
        // Never returns null. The selection is returned as a list when its first element is a
        // RecordedCommand, and an empty list is returned otherwise. Only the first element is
        // type-tested.
        return (List<RecordedCommand>) (selection.getFirstElement() instanceof RecordedCommand ?
                selection.toList() :
                Collections.emptyList());
    }

    private void initCommandsTable() {
        registerCommandTableColumns();
        commandsViewer.setContentProvider(ArrayContentProvider.getInstance());
        commandsViewer.setLabelProvider(new TestDevelopmentLabelProvider() {
            @Override
            public String getColumnText(Object element, int columnIndex) {
                // The table has a single column, so only column 0 gets text, and only for
                // RecordedCommand rows.
                return element instanceof RecordedCommand && columnIndex == 0 ?
                        getText(element) : null;
            }
        });
        Table commandsTable = commandsViewer.getTable();
        commandsTable.setHeaderVisible(false);
        commandsTable.setLinesVisible(true);
        commandsTable.addListener(SWT.Selection, e -> {
            // A click on a checkbox reports detail CHECK. Such clicks are ignored, so toggling a
            // check does not change the properties table.
            if (e.detail == SWT.CHECK) {
                return;
            }
            List<RecordedCommand> selection = getSelectedCommands();
            if (selection != null && !selection.isEmpty()) {
                // With several rows selected, the properties table shows only the first one.
                commandPropertiesViewer.setInput(selection.get(0));
            }
        });
        commandsViewer.setInput(testDevelopmentFile.getCommandsList());
        populateCommandsViewerMenu(commandsViewer);
    }

    private void runCommands(List<RecordedCommand> commands, boolean isRunAll) {
        // A test not yet backed by a file must be saved first. The input type is checked again
        // after Save As, because the user may cancel the wizard, in which case nothing runs.
        if (!(getEditorInput() instanceof IFileEditorInput)) {
            if (!showQuestion("Save Test", "New tests must be saved before running. Would you like to save your test now?")) {
                return;
            }
            doSaveAs();
        }
        if (getEditorInput() instanceof IFileEditorInput) {
            RecorderTestRunner.runCommands(this, testDevelopmentFile, commands, isRunAll);
        }
    }

    private boolean showQuestion(String title, String message) {
        MessageBox messageBox = new MessageBox(getSite().getShell(),
                SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION | SWT.APPLICATION_MODAL);
        messageBox.setText(title);
        messageBox.setMessage(message);
        int response = messageBox.open();
        // Only OK counts as yes; any other result of the dialog returns false.
        if (response == SWT.OK) {
            return true;
        }
        return false;
    }

    private void initCommandPropertiesTable() {
        registerTableColumns(commandPropertiesViewer);
        commandPropertiesViewer.setContentProvider(new IStructuredContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                // Any input other than a RecordedCommand, including the null that refreshInput
                // sets, yields no rows.
                if (!(inputElement instanceof RecordedCommand)) {
                    return null;
                }
                RecordedCommand command =  ((RecordedCommand) inputElement);
                List<Object> list = new LinkedList<>(command.getArguments());
                if (command.getRecordedElement() != null) {
                    Map<String, String> map = command.getRecordedElement().getElementIdent();
                    // Element-identifier entries are listed first, followed by the command's
                    // arguments.
                    List<Object> rows = new LinkedList<>(map.entrySet());
                    rows.addAll(list);
                    list = rows;
                }
                return list.toArray();
            }
            @Override
            public void dispose() {}
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
        });
        // Only the value column is edited inline. The property names stay fixed.
        setSelectionAdapter(commandPropertiesViewer.getTable(), false);
        commandPropertiesViewer.setLabelProvider(new TestDevelopmentLabelProvider());
    }

    private void setSelectionAdapter(Table table, boolean namesEditable) {
        // One TableEditor per table is shared across all rows. Each row selection places a new
        // Text overlay over the value column, filled with the current value, fully selected and
        // focused.
        final TableEditor editor = new TableEditor(table);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!(e.item instanceof TableItem)) {
                    return;
                }
                final TableItem item = (TableItem) e.item;
                if (item.getData() instanceof Map.Entry &&
                        NON_EDITABLE.contains(String.valueOf(((Map.Entry) item.getData()).getKey()))) {
                    return;
                }
                final int cell = 1;
                final Text text = new Text(table, SWT.NONE);
                editor.setEditor(text, item, cell);
                Listener textListener = new Listener() {
                    @Override
                    public void handleEvent(final Event e) {
                        switch (e.type) {
                            case SWT.FocusOut:
                                // Leaving the field commits the text. Because cell is fixed at 1,
                                // the last argument to updateProperty is always false.
                                editOperations.updateProperty(item.getData(), text.getText(), cell == 0);
                                text.dispose();
                                break;
                            case SWT.Traverse:
                                switch (e.detail) {
                                    // Return commits and then falls through to close the editor.
                                    // Escape closes it without committing. Setting doit to false
                                    // stops the key from also performing its normal traversal.
                                    case SWT.TRAVERSE_RETURN:
                                        editOperations.updateProperty(item.getData(), text.getText(), cell == 0);
                                        //FALL THROUGH
                                    case SWT.TRAVERSE_ESCAPE:
                                        text.dispose();
                                        e.doit = false;
                                        break;
                                }
                                break;
                        }
                    }
                };
                text.setText(item.getText(cell));
                text.selectAll();
                text.setFocus();
                text.addListener(SWT.FocusOut, textListener);
                text.addListener(SWT.Traverse, textListener);
            }
        });
    }

    /**
     * Declared to return Void, always null, so it can be passed as a method reference to the edit
     * operations. It marks the editor dirty on every call, including updates that arrive during
     * recording.
     */
    public Void refreshInput() {
        commandsViewer.refresh();
        // When nothing is selected, the properties table is cleared so it does not show a command
        // that may have been deleted.
        if (getSelectedCommands() == null || getSelectedCommands().isEmpty()) {
            commandPropertiesViewer.setInput(null);
        }
        commandPropertiesViewer.refresh();
        dirty = true;
        firePropertyChange(IEditorPart.PROP_DIRTY);
        updateTestViews();
        return null;
    }

    private void registerCommandTableColumns() {
        Table table = commandsViewer.getTable();
        TableViewerColumn colCommand = new TableViewerColumn(commandsViewer, SWT.NONE);
        TableColumnLayout layout = new TableColumnLayout();
        table.getParent().setLayout(layout);
        layout.setColumnData(colCommand.getColumn(), new ColumnWeightData(10));
        // The column width is the table width minus 4, with a floor of 300. For example, a
        // 250-pixel table gives 300 and a 500-pixel table gives 496. The resize listener below
        // applies the same rule again.
        colCommand.getColumn().setWidth(Math.max(commandsViewer.getControl().getSize().x - 4, 300));
        commandsViewer.getControl().addListener(SWT.Resize, e ->
                colCommand.getColumn().setWidth(Math.max(commandsViewer.getControl().getSize().x - 4, 300)));
        final TableEditor editor = new TableEditor(table);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
    }

    private void registerTableColumns(final TableViewer viewer) {
        final TableViewerColumn colKey = new TableViewerColumn(viewer, SWT.NONE);
        colKey.getColumn().setWidth(80);
        colKey.getColumn().setText("Property");
        colKey.getColumn().setResizable(true);
        final TableViewerColumn colValue = new TableViewerColumn(viewer, SWT.NONE);
        colValue.getColumn().setWidth(170);
        colValue.getColumn().setText("Value");
        colValue.getColumn().setResizable(true);
        // The value column takes the remaining width after the key column and a 4-pixel allowance,
        // with a floor of 200. For example, a width of 400 with an 80-pixel key column gives 316.
        viewer.getControl().addListener(SWT.Resize, e ->
                colValue.getColumn().setWidth(Math.max(viewer.getControl().getSize().x
                        - 4 - colKey.getColumn().getWidth(), 200)));
    }

    /**
     * Attaches this editor to the code-export and capability views; clearTestViews passes null to
     * detach them when the editor is disposed.
     */
    private void updateTestViews() {
        updateTestViews(this);
    }

    private void clearTestViews() {
        updateTestViews(null);
    }

    private void updateTestViews(TestEditor editor) {
        updateTestView(editor, CodeExportView.class);
        updateTestView(editor, CapabilityManagerView.class);
    }

    private void updateTestView(TestEditor editor, Class<? extends TestDataViewPart> clazz) {
        // A view that is not open is opened without taking focus before it is given the editor.
        TestDataViewPart view = STPlugin.findView(getSite().getPage(), clazz);
        if (view == null) {
            view = STPlugin.showViewNoFocus(getSite().getPage(), clazz);
        }
        if (view != null) {
            view.setEditor(editor);
        }
    }

    @Override
    public void setFocus() {
        // Re-pointing the views whenever this editor gains focus keeps them showing the test of
        // the editor that is currently active.
        updateTestViews();
    }

    private void populateCommandsViewerMenu(TableViewer viewer) {
        popupMenu = new Menu(commandsViewer.getControl());
        commandsViewer.getControl().setMenu(popupMenu);
        createMenuItem(popupMenu, "&Copy\tCtrl+C", STImage.ACTION_COPY_16PX.get(),
                e -> editOperations.copySelectedCommands());
        // Paste refreshes explicitly after the operation, while copy and cut rely on the edit
        // operations alone.
        createMenuItem(popupMenu, "&Paste\tCtrl+V", STImage.ACTION_PASTE_16PX.get(), e -> {
            editOperations.pasteCopiedCommands();
            refreshInput();
        });
        createMenuItem(popupMenu, "&Cut\tCtrl+X", STImage.ACTION_CUT_16PX.get(),
                e -> editOperations.cutSelectedCommands());
        new MenuItem(popupMenu, SWT.SEPARATOR);
        // Runs the current selection as a partial run (isRunAll false); unlike Run Test, it
        // ignores the check marks.
        createMenuItem(popupMenu, "Run Selected Line(s)...", STImage.ACTION_RUN_TEST.get(),
                e -> runCommands(getSelectedCommands(), false));
    }

    private MenuItem createMenuItem(Menu menu, String itemText, Image itemImage, Listener selectionListener) {
        MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText(itemText);
        menuItem.setImage(itemImage);
        menuItem.addListener(SWT.Selection, selectionListener);
        return menuItem;
    }
}//end TestEditor

/*
 * Shows the input's test capabilities as a Property/Value table, with toolbar actions to add and
 * remove entries and in-place editing of the Value column. createPartControl builds the table,
 * actions, toolbar and selection listener, then calls updateInput. updateInput must run last
 * because it uses both actions. Every change goes through getInput() and then refreshInput, which
 * redraws the table and calls the editor's onUpdate. The shared text field holds the latest
 * in-place editor, so the remove action can close it first.
 */
package com.torlelin.stae.views;

import com.torlelin.stae.actions.AddCapabilityDialog;
import com.torlelin.stae.compatibility.Viewers;
import com.torlelin.stae.ui.UIExecutor;
import com.torlelin.stae.ui.ViewId;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;

@ViewId(CapabilityManagerView.ID)
public class CapabilityManagerView extends TestDataViewPart {

    public static final String ID = "com.torlelin.stae.views.CapabilityManagerView";

    private Action addCapabilityAction;
    private Action removeCapabilityAction;
    private TableViewer capabilityTable;
    /**
     * The most recently created in-place cell editor, or null before any row has been selected.
     */
    private Text text = null;

    @Override
    public void updateInput() {
        // With no input, both actions are disabled. Remove also needs a non-empty table selection.
        boolean actionsEnabled = false;
        if (getInput() != null) {
            capabilityTable.setInput(getInput().getTestCapabilities());
            actionsEnabled = true;
        } else {
            capabilityTable.setInput(null);
        }
        addCapabilityAction.setEnabled(actionsEnabled);
        removeCapabilityAction.setEnabled(actionsEnabled && !Viewers.getStructuredSelection(capabilityTable).isEmpty());
    }


    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent) {
        parent.setLayout(GridLayoutFactory.fillDefaults().create());
        setParent(parent);

        Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);

        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        capabilityTable = new TableViewer(table);

        // The order matters: updateInput comes last because it reads the table and both actions
        // created by the calls above it.
        initTable();
        makeActions();
        contributeToActionBars();
        initEventHandling();
        updateInput();
    }

    private void initTable() {
        registerTableColumns(capabilityTable);
        capabilityTable.setContentProvider(new IStructuredContentProvider() {

            @SuppressWarnings("rawtypes")
            @Override
            public Object[] getElements(Object inputElement) {
                // Each map entry becomes one row, so the label provider and the cell editor
                // receive Map.Entry objects. Any input that is not a map yields no rows.
                if (inputElement instanceof AbstractMap) {
                    return ((AbstractMap) inputElement).entrySet().toArray();
                }

                return null;
            }

            @Override
            public void dispose() {

            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

            }
        });

        // Attaches the click-to-edit behaviour to the Value column.
        setSelectionAdapter(capabilityTable.getTable(), false);

        capabilityTable.setLabelProvider(new TestDevelopmentLabelProvider());
    }

    private void initEventHandling() {
        // Keeps the remove action enabled exactly while at least one row is selected.
        capabilityTable.addSelectionChangedListener(e -> {
            IStructuredSelection selection = Viewers.getStructuredSelection(capabilityTable);
            if (selection.isEmpty()) {
                removeCapabilityAction.setEnabled(false);
            } else {
                removeCapabilityAction.setEnabled(true);
            }
        });
    }

    private void registerTableColumns(TableViewer viewer) {
        TableViewerColumn colKey = new TableViewerColumn(viewer, SWT.NONE);

        colKey.getColumn().setWidth(150);
        colKey.getColumn().setText("Property");
        colKey.getColumn().setResizable(true);

        TableViewerColumn colValue = new TableViewerColumn(viewer, SWT.NONE);
        colValue.getColumn().setWidth(200);
        colValue.getColumn().setText("Value");
        colValue.getColumn().setResizable(true);

        viewer.getControl().addListener(SWT.Resize, e -> {
            // The Value column takes the remaining width minus 4 pixels, but never less than 200.
            // For example, a 500-pixel table with a 150-pixel key column gives 346, while a
            // 300-pixel table gives 200.
            colValue.getColumn().setWidth(Math.max(viewer.getControl().getSize().x - 4 - colKey.getColumn().getWidth(), 200));
        });
    }

    private void setSelectionAdapter(final Table table, final boolean bothSides) {
        final TableEditor editor = new TableEditor(table);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        table.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (!(e.item instanceof TableItem)) {
                    return;
                }

                final TableItem item = (TableItem) e.item;

                // Every selection creates a new Text over column 1 of the chosen row, and the
                // shared text field is repointed to it.
                text = new Text(table, SWT.NONE);
                editor.setEditor(text, item, 1);

                Listener textListener = new Listener() {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, String> data = (Map.Entry<String, String>) item.getData();

                    private void doUpdate() {
                        // Writes only when the text differs from the stored value, so closing the
                        // editor without a change causes no update or refresh.
                        if (!data.getValue().equals(text.getText())) {
                            addCapability(data.getKey(), text.getText());
                        }
                    }

                    public void handleEvent(final Event e) {
                        switch (e.type) {
                            // Leaving the editor commits the edit and then removes the editor.
                            case SWT.FocusOut:
                                doUpdate();
                                text.dispose();
                                break;
                            case SWT.Traverse:
                                switch (e.detail) {
                                    // Return commits and then falls through to the close code.
                                    // Escape only closes the editor, which discards the edit.
                                    // Setting doit to false stops SWT from carrying out the
                                    // traversal itself.
                                    case SWT.TRAVERSE_RETURN:
                                        doUpdate();
                                        // FALL THROUGH
                                    case SWT.TRAVERSE_ESCAPE:
                                        text.dispose();
                                        e.doit = false;
                                }
                        }
                    }
                };
                // Starts with the row's current value fully selected, so typing replaces it.
                text.setText(item.getText(1));
                text.selectAll();
                text.setFocus();
                text.addListener(SWT.FocusOut, textListener);
                text.addListener(SWT.Traverse, textListener);
            }
        });
    }

    /**
     * Also used for edits: writing an existing key replaces its value. The view then refreshes and
     * the editor is notified.
     */
    private void addCapability(String key, String value) {
        getInput().addCapability(key, value);
        refreshInput();
    }

    private void refreshInput() {
        capabilityTable.refresh();
        // The view can have no editor attached, so the onUpdate notification is skipped in that
        // case.
        if (getEditor() != null) {
            getEditor().onUpdate();
        }
    }

    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalToolBar(IToolBarManager manager) {
        manager.add(addCapabilityAction);
        manager.add(removeCapabilityAction);
    }

    private void makeActions() {
        addCapabilityAction = new Action() {
            @Override
            public void run() {
                UIExecutor.getInstance().execute(() -> {

                    // The dialog runs through UIExecutor and is given the current capability keys.
                    // A new entry is stored only when the user confirms with OK.
                    AddCapabilityDialog dialog = new AddCapabilityDialog(getParent().getShell(), getInput().getTestCapabilities().keySet());
                    if (dialog.open() == Window.OK) {
                        addCapability(dialog.getKey(), dialog.getValue());
                    }
                });
            }

        };

        addCapabilityAction.setText("Add Capability");
        // If the icon URL fails, the action simply has no image.
        try {
            addCapabilityAction.setImageDescriptor(ImageDescriptor.createFromURL(new URL("platform:/plugin/org.eclipse.ui/icons/full/obj16/add_obj.png")));
        } catch (MalformedURLException e1) {
            // do nothing
        }

        removeCapabilityAction = new Action() {
            @Override
            public void run() {
                // Closes any open in-place editor before its rows are removed and the table is
                // refreshed.
                if (text != null) {
                    text.dispose();
                }
                IStructuredSelection selection = Viewers.getStructuredSelection(capabilityTable);
                // Each selected element is a Map.Entry, and its key is removed from the input.
                selection.iterator().forEachRemaining(e -> getInput().removeCapability((String) ((Map.Entry) e).getKey()));
                refreshInput();
            }

        };
        removeCapabilityAction.setText("Remove Capability");
        try {
            removeCapabilityAction.setImageDescriptor(ImageDescriptor.createFromURL(new URL("platform:/plugin/org.eclipse.ui/icons/full/elcl16/trash.png")));
        } catch (MalformedURLException e1) {
            // do nothing
        }
    }

    public void setFocus() {
    }


}

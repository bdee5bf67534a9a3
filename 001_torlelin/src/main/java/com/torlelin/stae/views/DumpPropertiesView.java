/*
 * Workbench view that shows a dump as a filtered tree of nodes and, above it in a vertical sash, a
 * Key/Value table of the selected node's properties. An editor pushes a node and its DumpSource in
 * through updateNodeProperties; selecting in the tree fills the table and reports the node back to
 * the owning DumpEditor. Selected properties can be dragged out as Java lookup code of the form
 * driver.findElement(By...) or as a TransferObj, copied as XPath, or sent to RepositoryView with
 * the Add action, which may first ask the editor to save. Between init and dispose the view
 * listens to the JFace color registry and refreshes the table.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.dump.DumpIconType;
import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.dump.DumpSource;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.cloud.views.SaveDumpWizard;
import com.torlelin.stae.compatibility.Viewers;
import com.torlelin.stae.core.dump.Property;
import com.torlelin.stae.editors.DumpEditor;
import com.torlelin.stae.editors.DumpEditorInput;
import com.torlelin.stae.internal.STColor;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.internal.java.JavaCodeDropListener;
import com.torlelin.stae.internal.java.JavaCodeTransfer;
import com.torlelin.stae.ui.ViewId;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.part.ViewPart;

@ViewId(DumpPropertiesView.ID)
public class DumpPropertiesView extends ViewPart implements IPropertyChangeListener {

	public static final String ID = "com.torlelin.stae.views.DumpPropertiesView";

	/**
	 * Checkbox that switches the current source between instrumented and non-instrumented dumps;
	 * enabled only while a source that canSwitch is shown.
	 */
	private Button instrumented;
	private TableViewer attributeViewer;
	private TreeViewer treeViewer;
	/**
	 * Sends the table selection to the repository; disabled whenever the table input is replaced
	 * and re-enabled by a non-empty table selection.
	 */
	private Action extractAction;
	/**
	 * Source currently shown; compared by identity to decide whether the tree must be reloaded.
	 */
	private DumpSource<DumpEditor> dumpSource;

	private DumpFilteredTree filteredTree;

	/**
	 * Source and node are compared by identity, so passing the same pair again does nothing. A new
	 * source reloads the tree, resets the checkbox from the source's current mode and clears the
	 * filter; a new node replaces the table input, disables Add because no property is selected
	 * any more, and selects, reveals and expands that node two levels in the tree. Passing null
	 * for both empties the view.
	 */
	public void updateNodeProperties(DumpNode node, DumpSource<DumpEditor> dumpSource) {
		if (dumpSource != this.dumpSource) {
			this.dumpSource = dumpSource;
			treeViewer.setInput(dumpSource);
			instrumented.setEnabled(dumpSource != null && dumpSource.canSwitch());
			instrumented.setSelection(dumpSource != null && dumpSource.getSource() == DumpSource.Source.INSTRUMENTED);
			filteredTree.contentUpdated();
		}
		if (node != attributeViewer.getInput()) {
			attributeViewer.setInput(node);
			extractAction.setEnabled(false);
			if (node != null) {
				treeViewer.setSelection(new StructuredSelection(node), true);
				treeViewer.expandToLevel(node, 2);
			}
		}
	}

	/**
	 * Only the source currently shown is cleared; removing any other source leaves the view
	 * unchanged.
	 */
	public void removeDumpSource(DumpSource<DumpEditor> dumpSource) {
		if (dumpSource == this.dumpSource) {
			updateNodeProperties(null, null);
		}
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// Paired with the removal in dispose, so color changes reach the table only while the view
		// exists.
		JFaceResources.getColorRegistry().addListener(this);
	}

	@Override
	public void dispose() {
		JFaceResources.getColorRegistry().removeListener(this);
		super.dispose();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the UNIQUE_PROPERTY color triggers a table refresh; other color changes are
		// ignored.
		if (STColor.UNIQUE_PROPERTY.matches(event)) {
			attributeViewer.refresh();
		}
	}

	public void createPartControl(Composite parent) {
		parent.setLayout(GridLayoutFactory.fillDefaults().create());

		Composite optionsComposite = new Composite(parent, SWT.None);
		optionsComposite.setLayout(GridLayoutFactory.fillDefaults().create());
		optionsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		instrumented = new Button(optionsComposite, SWT.CHECK);
		instrumented.setText("Instrumented");
		instrumented.setEnabled(false);

		// dumpSource is used without a null check because the checkbox can fire only while
		// enabled, which updateNodeProperties allows only for a non-null source. If switching
		// yields a different root object, the tree is refreshed, the stale table input is cleared
		// and Add is disabled; an unchanged root leaves everything as it was.
		instrumented.addListener(SWT.Selection, e -> {
			DumpNode savedRoot = dumpSource.get();
			dumpSource.setSource(
					instrumented.getSelection() ? DumpSource.Source.INSTRUMENTED : DumpSource.Source.NON_INSTRUMENTED);
			if (savedRoot != dumpSource.get()) {
				treeViewer.refresh();
				treeViewer.expandToLevel(2);
				attributeViewer.setInput(null);
				extractAction.setEnabled(false);
			}
		});

		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The property table is created first and so takes the upper sash pane, with the filtered
		// tree below it.
		attributeViewer = new TableViewer(
				new Table(sashForm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION));

		// VIRTUAL lets the tree create items lazily; the dump pattern filter supplies the
		// isLeafMatch test used by the match navigator.
		filteredTree = new DumpFilteredTree(sashForm, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL,
				new DumpTreePatternFilter(), true);
		filteredTree.setQuickSelectionMode(true);

		treeViewer = filteredTree.getViewer();

		// initTable also builds extractAction, which updateNodeProperties and the checkbox
		// listener rely on.
		initTable();
		initTree();
	}

	private void initTree() {
		treeViewer.setAutoExpandLevel(2);
		treeViewer.setContentProvider(new DumpContentProvider());
		Tree table = treeViewer.getTree();
		table.setHeaderVisible(false);
		table.setLinesVisible(true);

		// Only DumpNode selections are forwarded; an empty selection leaves the table showing the
		// previous node.
		treeViewer.addSelectionChangedListener(e -> {
			Object o = ((IStructuredSelection)e.getSelection()).getFirstElement();
			if (o instanceof DumpNode) {
				attributeViewer.setInput(o);
				if (dumpSource != null) {
					((DumpEditor) dumpSource.getOwner()).setSelectedNode((DumpNode) o);
				}
			}
		});

		// A single header-less column, re-sized on every control resize and on every expand or
		// collapse so it spans at least the visible width.
		TreeViewerColumn colKey = new TreeViewerColumn(treeViewer, SWT.None);

		// Resize the column whenever the tree control is resized
		treeViewer.getControl().addListener(SWT.Resize, e -> resizeTreeColumn(colKey));

		// Each time that a tree item is expanded\collapsed request a resize of
		// the tree column
		treeViewer.addTreeListener(new ITreeViewerListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				resizeTreeColumn(colKey);

			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				resizeTreeColumn(colKey);

			}
		});

		colKey.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				return element.toString();
			}

			@Override
			public Image getImage(Object element) {

				// Icon types without a branch here, including null, fall back to the unknown-view
				// image.
				DumpIconType type = ((DumpNode) element).getNodeIconType();

				if (type == DumpIconType.BUTTON) {
					return STImage.VIEW_BUTTON.get();
				} else if (type == DumpIconType.SLIDER) {
					return STImage.VIEW_SCROLL.get();
				} else if (type == DumpIconType.VIEW) {
					return STImage.VIEW_CONTAINER.get();
				} else if (type == DumpIconType.TEXT_FIELD) {
					return STImage.VIEW_TEXT_FIELD.get();
				} else if (type == DumpIconType.IMAGE) {
					return STImage.VIEW_IMAGE.get();
				} else if (type == DumpIconType.WEB) {
					return STImage.VIEW_WEB.get();
				} else
					return STImage.VIEW_UNKNOWN.get();
			}
		});
	}

	/**
	 * Packs the column to its content, then widens it to the control width minus 28 pixels if that
	 * is larger: on a 400-pixel-wide tree, a column packed to 200 becomes 372. Any exception
	 * thrown here is ignored.
	 */
	private void resizeTreeColumn(TreeViewerColumn colKey) {
		try {
			colKey.getColumn().pack();
			int minSize = treeViewer.getControl().getSize().x - 28;
			if (colKey.getColumn().getWidth() < minSize) {
				colKey.getColumn().setWidth(minSize);
			}
		} catch (Exception e) {
		}

	}

	private void initTable() {
		// makeActions must run before hookContextMenu and contributeToActionBars, since both add
		// extractAction.
		registerTableColumns();

		attributeViewer.setContentProvider(new ObjectPropertiesContentProvider());
		attributeViewer.setLabelProvider(new DumpPropertiesLabelProvider());
		attributeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				// Only enables the action; disabling happens where the table input is replaced.
				if (e.getSelection() instanceof IStructuredSelection
						&& ((IStructuredSelection) e.getSelection()).getFirstElement() != null) {
					extractAction.setEnabled(true);
				}
			}
		});

		Table table = attributeViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		makeActions();
		hookContextMenu();
		contributeToActionBars();

		// Drags offer two formats: a TransferObj and Java source text.
		DragSource source = new DragSource(table, DND.DROP_COPY);

		source.setTransfer(new Transfer[] { PropertiesTransfer.getInstance(), JavaCodeTransfer.getInstance() });
		source.addDragListener(new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				// Drop listeners are installed into the open editors at the start of each drag so
				// they can take the Java code format; an empty selection cancels the drag.
				JavaCodeDropListener.installIntoActiveEditors();
				event.doit = !attributeViewer.getSelection().isEmpty();
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				if (JavaCodeTransfer.getInstance().isSupportedType(event.dataType)) {
					IStructuredSelection selection = Viewers.getStructuredSelection(attributeViewer);
					if (selection.isEmpty()) {
						event.doit = false;
						return;
					}
					// A single property of type id or resource-id becomes By.id and a single one
					// of type text becomes By.linkText; any other single property or any
					// multi-selection is joined into an XPath. E.g. one id property with value
					// login gives driver.findElement(By.id("login")).
					String byStr = null;
					if (selection.size() == 1) {
						Property property = (Property) selection.getFirstElement();
						if ("id".equals(property.getType()) || "resource-id".equals(property.getType())) {
							byStr = "By.id(\"" + property.getValue() + "\")";
						} else if ("text".equals(property.getType())) {
							byStr = "By.linkText(\"" + property.getValue() + "\")";
						}
					}
					if (byStr == null) {
						String buffer = streamFrom(selection).collect(Property.joinToXpath());
						byStr = "By.xpath(\"" + buffer + "\")";
					}
					byStr = "driver.findElement(" + byStr + ")";
					event.data = JavaCodeTransfer.createData(byStr);
				} else {
					// Other formats get a TransferObj, which is null when no node, selection or
					// workspace resource is available.
					event.data = getTransferObj();
				}
			}
		});

		// Hand-built menu holding the Add item and Copy as XPath.
		Menu contextMenu = new Menu(table);

		table.setMenu(contextMenu);
		new ActionContributionItem(extractAction).fill(contextMenu, -1);
		final MenuItem copyXpathItem = new MenuItem(contextMenu, SWT.NONE);
		copyXpathItem.setText("Copy as XPath");
		copyXpathItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = Viewers.getStructuredSelection(attributeViewer);

				// All selected properties are joined by Property.joinToXpath into one string,
				// placed on the clipboard as plain text.
				String	buf = streamFrom(selection).collect(Property.joinToXpath());

				Clipboard clipboard = new Clipboard(attributeViewer.getControl().getDisplay());
				try {

					clipboard.setContents(new Object[] { buf },
							new Transfer[] { TextTransfer.getInstance() });

				} finally {
					// The clipboard holds native resources and is disposed even if setting the
					// contents fails.
					clipboard.dispose();
				}

			}
		});

		table.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Right button (3) opens this menu only when properties are selected.
				if (!attributeViewer.getSelection().isEmpty()) {
					if (event.button == 3) {
						contextMenu.setVisible(true);
					}
				}
			}
		});
	}

	/**
	 * Every selected element is cast to Property, so any row of another type would throw a
	 * ClassCastException.
	 */
	private static Stream<Property> streamFrom(IStructuredSelection selection) {
		return Stream.of(selection.toArray()).map(item -> (Property) item);
	}

	/**
	 * Save wizard used by the Add action; it puts a page explaining why saving is needed in front
	 * of the inherited save pages.
	 */
	private static class SaveDumpWizardWithMessage extends SaveDumpWizard {

		public SaveDumpWizardWithMessage(SaveFunction saveFunction) {
			super(saveFunction);
		}

		@Override
		public void addPages() {
			addPage(new MessagePage());
			super.addPages();
		}

		static class MessagePage extends WizardPage {

			protected MessagePage() {
				super("message", "Page is not saved!", null);
				// Complete at once because the page only shows a message, so the user can go
				// straight on to the save pages.
				setPageComplete(true);
			}

			@Override
			public void createControl(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				setControl(composite);
				composite.setLayout(GridLayoutFactory.swtDefaults().create());
				new Label(composite, SWT.NONE)
						.setText("You need to save the page in order to add its elements to repository.");
			}
		}
	}

	/**
	 * Builds the repository payload from the table's node, the types of the selected properties
	 * and the owning editor's workspace resource, returning null when any of those is missing. The
	 * context is NATIVE unless the node has an element type, in which case it is that enum's name;
	 * a resource named login.dump gives the screen name login.
	 */
	private TransferObj getTransferObj() {
		DumpNode json = (DumpNode) attributeViewer.getInput();
		IStructuredSelection selection = Viewers.getStructuredSelection(attributeViewer);
		if (json == null || selection.isEmpty()) {
			return null;
		}
		List<String> selectedKeys = streamFrom(selection).map(Property::getType).collect(Collectors.toList());
		// The payload JSON comes from a clone of the node, not from the node shown in the table.
		DumpNode cloneJSon = json.clone();
		String context = "NATIVE";
		if (cloneJSon.getDumpElementType() != null) {
			context = cloneJSon.getDumpElementType().name();
		}
		IResource resource = Optional.ofNullable(dumpSource).map(DumpSource::getOwner).map(IEditorPart::getEditorInput)
				.map(ResourceUtil::getResource).orElse(null);
		if (resource == null) {
			return null;
		}
		String screenName = resource.getName();
		if (screenName.endsWith(".dump")) {
			screenName = screenName.substring(0, screenName.length() - ".dump".length());
		}
		return new TransferObj(resource.getProject(), screenName, selectedKeys, cloneJSon.toJSON(), context);
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// With remove-all-when-shown, fillContextMenu rebuilds the items each time the menu opens;
		// registering with the site lets other plug-ins contribute to it.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this::fillContextMenu);
		Menu menu = menuMgr.createContextMenu(attributeViewer.getControl());
		attributeViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, attributeViewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(extractAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(extractAction);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(extractAction);
	}

	private void makeActions() {
		extractAction = new Action() {
			@Override
			public void run() {

				// When the owner's input is a DumpEditorInput the editor is saved first, using the
				// wizard with the explanatory page; getTransferObj then looks up the workspace
				// resource and ends the action with null if there is none.
				if (dumpSource != null && dumpSource.getOwner().getEditorInput() instanceof DumpEditorInput) {
					((DumpEditor) dumpSource.getOwner())
							.doSave((Function<SaveDumpWizard.SaveFunction, IWizard>) SaveDumpWizardWithMessage::new);
				}
				TransferObj transferObj = getTransferObj();
				if (transferObj == null) {
					return;
				}
				// The repository view is shown if needed; adding is skipped when no view is
				// returned.
				RepositoryView view = STPlugin.showView(getSite().getPage(), RepositoryView.class);
				if (view != null) {
					view.addToRepository(transferObj);
				}

			}
		};
		extractAction.setText("Add");
		extractAction.setToolTipText("Add to Repository");
		extractAction.setImageDescriptor(STImage.ACTION_ADD_REPO.getDescriptor());
		// Starts disabled until a property row is selected.
		extractAction.setEnabled(false);
	}

	private void registerTableColumns() {
		TableViewerColumn colKey = new TableViewerColumn(attributeViewer, SWT.None);
		colKey.getColumn().setWidth(150);
		colKey.getColumn().setText("Key");
		TableViewerColumn colValue = new TableViewerColumn(attributeViewer, SWT.None);
		colValue.getColumn().setWidth(250);
		colValue.getColumn().setText("Value");
	}

	@Override
	public void setFocus() {
		// Focus goes to the filter text so typing starts filtering straight away.
		filteredTree.getFilterControl().setFocus();
	}
}

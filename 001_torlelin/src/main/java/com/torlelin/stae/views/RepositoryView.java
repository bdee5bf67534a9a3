/*
 * Shows one project's repository of pages and their locator objects in a filtered, multi-column
 * Eclipse tree, and keeps the tree in step with the project provider and with the caret line of
 * the active text editor. Dragging a row into an editor produces a Java snippet. The snippet
 * depends on the column where the drag started and on the project's test type. Dropping element
 * properties onto the tree creates a new repository object. Toolbar and menu actions edit, delete,
 * reorder, refresh and identify objects, and the objects returned by an identify run are kept in a
 * shared set that every label provider paints with a background colour.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.cloud.v2.repo.Page;
import com.torlelin.cloud.v2.repo.ProjectModel;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.cloud.views.DevicesView;
import com.torlelin.stae.compatibility.Viewers;
import com.torlelin.stae.core.Configuration;
import com.torlelin.stae.core.TestType;
import com.torlelin.stae.core.dump.Property;
import com.torlelin.stae.internal.STColor;
import com.torlelin.stae.internal.STImage;
import com.torlelin.stae.internal.java.JavaCodeDropListener;
import com.torlelin.stae.internal.java.JavaCodeTransfer;
import com.torlelin.stae.model.CurrentDeviceProvider;
import com.torlelin.stae.model.ProjectChangeListener;
import com.torlelin.stae.model.ProjectModelProvider;
import com.torlelin.stae.ui.UIExecutor;
import com.torlelin.stae.ui.ViewId;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The annotation value is the same string as the ID constant below, so the two must be changed
 * together.
 */
@ViewId("com.torlelin.stae.views.RepositoryView")
public class RepositoryView extends ViewPart implements ProjectChangeListener {

	public static final String ID = "com.torlelin.stae.views.RepositoryView";
	private TreeViewer viewer;
	private Action openAction;
	private Action refreshTableAction;
	private Action deleteAction;
	private Action upAction;
	private Action downAction;
	private Action identifyAction;

	/**
	 * Maps the context string stored on an Obj, which must equal one of these constant names, to
	 * the icon and tooltip of the context column and to the argument written into a generated
	 * driver.context call.
	 */
	private enum ContextTypeDesc {

		WEB(STImage.VIEW_WEB, "Web", "WEBVIEW_1"),
		INSTRUMENTED(STImage.TYPE_I, "Instrumented", "NATIVE_APP_INSTRUMENTED"),
		NONINSTRUMENTED(STImage.TYPE_N, "Non-instrumented", "NATIVE_APP");

		final STImage image;
		final String tooltip;
		final String codeParam;

		ContextTypeDesc(STImage image, String tooltip, String codeParam) {
			this.image = image;
			this.tooltip = tooltip;
			this.codeParam = codeParam;
		}

		/**
		 * Returns null instead of throwing for a null or unknown name, so callers simply skip the
		 * icon or snippet; for example "WEB" gives WEB, while "web" gives null because valueOf is
		 * case-sensitive.
		 */
		static ContextTypeDesc byName(String name) {
			if (name != null) {
				try {
					return valueOf(name);
				} catch (IllegalArgumentException e) {
				}
			}
			return null;
		}
	}

	/**
	 * Assigned only after the FilteredTree is built, so the filter checks for null in case it runs
	 * before that.
	 */
	private Text filterText = null;
	/**
	 * Objects returned by the last identify run; it is cleared by refresh and at the start of
	 * identify, and read by every label provider to colour rows.
	 */
	private final Set<Obj> errorObjects = new HashSet<>();
	/**
	 * These indexes must follow the order in which registerTableColumns creates the columns,
	 * because dragStart finds the index from cell bounds and dragSetData compares it with these
	 * constants.
	 */
	static final int COL_SCREEN = 0;
	static final int COL_NAME = 1;
	static final int COL_TYPE = 2;
	static final int COL_EXPR = 3;
	static final int COL_CONTEXT = 4;
	static final int COL_CLICK = 5;
	static final int COL_SEND_KEYS = 6;
	static final int COL_WAIT = 7;

	@Override
	public void projectChanged(IProject project) {
		// The notification is moved onto the display thread, and the input is replaced only when
		// the project differs, so the tree is not reset when it already shows that project.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!Objects.equals(project, currentProject())) {
					setInput(project);
				}
			}
		});
	}

	/**
	 * The viewer input is the IProject itself, and currentProject reads it back; a null project
	 * clears the description.
	 */
	private void setInput(IProject project) {
		viewer.setInput(project);
		setContentDescription(project != null ? "Project: " + project.getName() : "");
	}

	/**
	 * Actions are created in makeActions before the menus and toolbar are filled and before
	 * updateActions runs, because all of these dereference the action fields.
	 */
	public void createPartControl(Composite parent) {
		ProjectModelProvider.getInstance().addProjectChangeListener(this);

		// Selects the repository object referenced on the caret line of a text editor
		ISelectionService service = getSite().getService(ISelectionService.class);
		service.addPostSelectionListener((part, selection) -> {
			if (part instanceof ITextEditor && selection instanceof ITextSelection) {
				ITextEditor textEditor = (ITextEditor) part;
				IEditorInput editorInput = textEditor.getEditorInput();
				IDocument document = textEditor.getDocumentProvider().getDocument(editorInput);
				if (document == null)
					return;
				IProject project = currentProject();
				// When the edited file belongs to another project, the view switches to that
				// project first, so the name lookup below uses that file's model.
				if (editorInput instanceof IFileEditorInput) {
					IProject fileProject = ((IFileEditorInput) editorInput).getFile().getProject();
					if (!fileProject.equals(project)) {
						project = fileProject;
						setInput(fileProject);
					}
				}
				if (project == null)
					return;
				try {
					ITextSelection ts = (ITextSelection) selection;
					// Takes the whole line around the caret; a bad offset throws, and the catch
					// below logs it.
					IRegion currentLineRegion = document.getLineInformationOfOffset(ts.getOffset());
					String currentLine = document.get(currentLineRegion.getOffset(), currentLineRegion.getLength());
					// For the line driver.findElement(in.Repo.obj("Login.ok")), startIndex points
					// just after the opening quote and endIndex points at the closing
					// quote-parenthesis, which yields "Login.ok".
					int repoIndex = currentLine.indexOf("in.Repo.obj(\"");
					if (repoIndex > -1) {
						int startIndex = repoIndex + "in.Repo.obj(\"".length();
						int endIndex = currentLine.indexOf("\")", startIndex);
						// indexOf returns -1 when no closing quote-parenthesis follows, so the
						// line is ignored.
						if (endIndex > 0) {
							String objectName = currentLine.substring(startIndex, endIndex);
							Obj o = ProjectModelProvider.getInstance().getModel(project).getObjByName(objectName);
							// An unknown name leaves the current selection unchanged; the true
							// argument scrolls the match into view.
							if (o != null) {
								viewer.setSelection(new StructuredSelection(o), true);
							}
						}
					} else {
						// startIndex is computed before repoIndex is checked, so the condition
						// below guards both the not-found case and the missing closing
						// quote-parenthesis.
						repoIndex = currentLine.indexOf("in.Repo.element(\"");
						int startIndex = repoIndex + "in.Repo.element(\"".length();
						int endIndex = currentLine.indexOf("\")", startIndex);
						if (repoIndex > -1 && endIndex > 0) {
							String objectName = currentLine.substring(startIndex, endIndex);
							Obj o = ProjectModelProvider.getInstance().getModel(project).getObjByName(objectName);
							if (o != null) {
								viewer.setSelection(new StructuredSelection(o), true);
							}
						}
					}
				} catch (Exception ex) {
					STPlugin.log(ex);
				}
			}
		});

		FilteredTree filteredTree = new FilteredTree(parent,
				SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE, new PatternFilter() {

					@Override
					public boolean isLeafMatch(Viewer viewer, Object element) {
						if (filterText != null) {
							String txt = filterText.getText();
							if (element instanceof Page) {
								return true;
							} else if (element instanceof Obj) {
								Obj obj = (Obj) element;
								if (!obj.getBy().contains(txt) && !obj.getExpression().contains(txt)
										&& !obj.getName().contains(txt)) {
									return false;
								}
							}
						}
						return true;
					}

				}, true) {
			@Override
			protected void updateToolbar(boolean visible) {
				super.updateToolbar(visible);
				treeViewer.expandAll();
			}

		};

		filterText = filteredTree.getFilterControl();
		viewer = filteredTree.getViewer();
		// Opens the top levels as soon as input is set, so the objects under each page show
		// without a click.
		viewer.setAutoExpandLevel(2);
		viewer.setContentProvider(new RepositoryContentProvider());
		// Publishes the tree selection to the workbench so that other parts can see the selected
		// page or object.
		getSite().setSelectionProvider(viewer);
		final Tree table = viewer.getTree();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// openAction ignores any selection that is not an Obj, so double-clicking a page
				// does nothing.
				openAction.run();
			}

		});
		dragAndDrop(table);
		table.addListener(SWT.MeasureItem, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Fixes every row at 20 pixels, whatever its content.
				event.height = 20;
			}

		});
		registerTableColumns();
		ColumnViewerToolTipSupport.enableFor(viewer);
		setInput(ProjectModelProvider.getInstance().getProject());
		makeActions();
		hookContextMenu();
		contributeToActionBars();
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				if (e.getSelection() instanceof ITreeSelection) {
					Object selection = ((ITreeSelection) e.getSelection()).getFirstElement();
					updateActions(selection);
				}
			}
		});
		// Sets the initial enablement for whatever is selected when the view opens, because the
		// listener above only fires on later changes.
		updateActions(Viewers.getStructuredSelection(viewer).getFirstElement());
	}

	/**
	 * Open and delete need an Obj, while identify is enabled for any selection even though its run
	 * returns early for anything except an Obj or a Page.
	 */
	private void updateActions(Object selection) {
		deleteAction.setEnabled(selection instanceof Obj);
		openAction.setEnabled(selection instanceof Obj);
		identifyAction.setEnabled(selection != null);
	}

	private void dragAndDrop(final Tree table) {
		// Only drops that deserialize to a TransferObj are passed to addToRepository; any other
		// payload is silently ignored.
		DropTarget target = new DropTarget(table, DND.DROP_COPY);
		target.setTransfer(new Transfer[] { PropertiesTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {

			@Override
			public void drop(DropTargetEvent event) {
				if (event.data instanceof TransferObj) {
					addToRepository((TransferObj) event.data);
				}
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				// Forces the copy operation on every drag-over, so the drop is offered whatever
				// modifier keys are held.
				event.detail = DND.DROP_COPY;
			}
		});
		DragSource source = new DragSource(table, DND.DROP_COPY);
		source.setTransfer(new Transfer[] { JavaCodeTransfer.getInstance() });
		source.addDragListener(new DragSourceAdapter() {

			// Carries the index of the column under the pointer from dragStart to dragSetData; -1
			// means no column was found.
			private int dragColumn;

			@Override
			public void dragStart(DragSourceEvent event) {
				// Editors get a drop listener before the drag begins, so that they can accept the
				// generated code.
				JavaCodeDropListener.installIntoActiveEditors();
				dragColumn = -1;
				// Only a single selection can be dragged; the cell whose bounds contain the
				// pointer gives the column, and the drag is cancelled when none does.
				if (Viewers.getStructuredSelection(viewer).size() == 1) {
					Point pt = new Point(event.x, event.y);
					TreeItem item = table.getItem(pt);
					if (item != null) {
						for (int i = 0; i < table.getColumnCount(); i++) {
							Rectangle rect = item.getBounds(i);
							if (rect.contains(pt)) {
								dragColumn = i;
								break;
							}
						}
					}
				}
				event.doit = (dragColumn >= 0);
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				if (JavaCodeTransfer.getInstance().isSupportedType(event.dataType)) {
					Object o = Viewers.getStructuredSelection(viewer).getFirstElement();
					IProject proj = currentProject();
					if (proj == null)
						return;
					// Appium projects get WebDriver code; every other test type gets client calls
					// built from the zone-element string.
					if (Configuration.TYPE.get(proj) == TestType.APPIUM) {
						if (o instanceof Obj) {
							Obj obj = (Obj) o;
							// The wait column wraps the repository locator from
							// CodeGenerationHelper in a WebDriverWait with a fixed timeout of 30.
							if (dragColumn == COL_WAIT) {
								String repoStr = CodeGenerationHelper.getRepoObj(obj);
								event.data = JavaCodeTransfer.createData(String.format(
										"new WebDriverWait(driver, %s).until(ExpectedConditions.presenceOfElementLocated(%s));",
										30, repoStr));
							} else if (dragColumn == COL_CONTEXT) {
								ContextTypeDesc desc = ContextTypeDesc.byName(obj.getContext());
								// When the object has no known context, event.data stays unset and
								// no text is transferred.
								if (desc != null) {
									event.data = JavaCodeTransfer
											.createData(String.format("driver.context(\"%s\");", desc.codeParam));
								}
							} else {
								// The click column on "Login.ok" gives
								// driver.findElement(in.Repo.obj("Login.ok")).click(); the data
								// columns give the bare expression with no semicolon. This is the
								// same in.Repo.obj(" form that the caret listener parses.
								StringBuilder buf = new StringBuilder();
								buf.append("driver.findElement(in.Repo.obj(\"");
								buf.append(obj.getQualifiedName());
								buf.append("\"))");
								if (dragColumn == COL_CLICK) {
									buf.append(".click();");
								} else if (dragColumn == COL_SEND_KEYS) {
									buf.append(".sendKeys(\"\");");
								}
								event.data = JavaCodeTransfer.createData(buf.toString());
							}
						} else if (o instanceof Page) {
							// A page produces the same verifyPage statement whatever column the
							// drag started in.
							Page screen = (Page) o;
							event.data = JavaCodeTransfer
									.createData("in.Repo.verifyPage(driver, \"" + screen.getName() + "\");");
						}
					} else {
						// Outside Appium only objects produce code, so dragging a page transfers
						// nothing.
						if (o instanceof Obj) {
							Obj obj = (Obj) o;
							String repoStr = CodeGenerationHelper.getRepoZoneElement(obj);
							if (dragColumn == COL_WAIT) {
								event.data = JavaCodeTransfer
										.createData(String.format("client.waitForElement(%s, 0, 30000);", repoStr));
							} else if (dragColumn == COL_CLICK) {
								event.data = JavaCodeTransfer.createData(String.format("client.click(%s, 0, 1);", repoStr));
							} else if (dragColumn == COL_SEND_KEYS) {
								event.data = JavaCodeTransfer
										.createData(String.format("client.elementSendText(%s, 0, \"\");", repoStr));
							} else {
								event.data = JavaCodeTransfer
										.createData(String.format("client.verifyElementFound(%s, 0);", repoStr));
							}
						}
					}
				}
			}
		});
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * The columns are created in the order of the COL_ constants; the four icon columns are 22
	 * pixels wide each.
	 */
	private void registerTableColumns() {

		TreeViewerColumn colScreenName = new TreeViewerColumn(viewer, SWT.NONE);
		colScreenName.getColumn().setWidth(60);
		colScreenName.getColumn().setText("Page");
		colScreenName.setLabelProvider(new PageLabelProvider());

		TreeViewerColumn colName = new TreeViewerColumn(viewer, SWT.NONE);
		colName.getColumn().setWidth(80);
		colName.getColumn().setText("Element");
		colName.setLabelProvider(new NameLabelProvider());

		TreeViewerColumn colType = new TreeViewerColumn(viewer, SWT.NONE);
		colType.getColumn().setWidth(50);
		colType.getColumn().setText("By");
		colType.setLabelProvider(new TypeLabelProvider());

		TreeViewerColumn colIdent = new TreeViewerColumn(viewer, SWT.NONE);
		colIdent.getColumn().setWidth(130);
		colIdent.getColumn().setText("Identification");
		colIdent.setLabelProvider(new ExpressionLabelProvider());

		TreeViewerColumn colContext = new TreeViewerColumn(viewer, SWT.NONE);
		colContext.getColumn().setWidth(22);
		colContext.getColumn().setText("");
		colContext.setLabelProvider(new ContextLabelProvider());

		TreeViewerColumn colClick = new TreeViewerColumn(viewer, SWT.NONE);
		colClick.getColumn().setWidth(22);
		colClick.getColumn().setResizable(false);
		colClick.getColumn().setText("");
		colClick.setLabelProvider(new ActionLabelProvider(STImage.TOUCH, "Click"));

		TreeViewerColumn colSendKeys = new TreeViewerColumn(viewer, SWT.NONE);
		colSendKeys.getColumn().setWidth(22);
		colSendKeys.getColumn().setResizable(false);
		colSendKeys.getColumn().setText("");
		colSendKeys.setLabelProvider(new ActionLabelProvider(STImage.SEND_KEYS, "Send text"));

		TreeViewerColumn colWait = new TreeViewerColumn(viewer, SWT.NONE);
		colWait.getColumn().setWidth(22);
		colWait.getColumn().setResizable(false);
		colWait.getColumn().setText("");
		colWait.setLabelProvider(new ActionLabelProvider(STImage.WAIT, "Wait for element"));

		viewer.getTree().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				final Rectangle area = viewer.getTree().getClientArea();
				// Subtracts 88 pixels, the four 22-pixel icon columns, and shares the rest
				// 19/25/16/40 percent. For example, a client width of 588 leaves 500, giving
				// widths of 95, 125, 80 and 200. Below 88 pixels the widths are left as they are.
				int width = area.width -= 88;
				if (width > 0) {
					colScreenName.getColumn().setWidth((int) (width * 0.19));
					colName.getColumn().setWidth((int) (width * 0.25));
					colType.getColumn().setWidth((int) (width * 0.16));
					colIdent.getColumn().setWidth((int) (width * 0.40));
				}
			}
		});
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and refilled by fillContextMenu. Registering it
		// with the site lets other plugins add contributions.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this::fillContextMenu);
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(identifyAction);
		manager.add(deleteAction);
		manager.add(upAction);
		manager.add(downAction);
		manager.add(refreshTableAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(identifyAction);
		manager.add(deleteAction);
		manager.add(upAction);
		manager.add(downAction);
		manager.add(refreshTableAction);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(openAction);
		manager.add(identifyAction);
		manager.add(new Separator());
		manager.add(deleteAction);
		manager.add(upAction);
		manager.add(downAction);
		manager.add(new Separator());
		manager.add(refreshTableAction);
	}
	

	private void makeActions() {

		// Clears the identify marks. When the viewer has no input, it falls back to the provider's
		// project, refreshes that model and sets it as input. Otherwise it reloads the shown
		// project's model and refreshes the tree.
		refreshTableAction = new Action() {
			public void run() {
				errorObjects.clear();
				IProject project = currentProject();
				if (project == null) {
					project = ProjectModelProvider.getInstance().getProject();
					if (project != null) {
						ProjectModelProvider.getInstance().getModel(project).refresh();
						setInput(project);
						return;
					}
				}
				if (project != null) {
					ProjectModelProvider.getInstance().getModel(project).refresh();
					viewer.refresh();
				}
			}
		};
		refreshTableAction.setText("Refresh");
		refreshTableAction.setToolTipText("Refresh");
		refreshTableAction.setImageDescriptor(STImage.ACTION_REFRESH.getDescriptor());

		// Opens an edit dialog for the selected Obj. A failure to load it is reported with the
		// message of its cause appended. After OK, a different non-null output refreshes the whole
		// tree and selects the output; otherwise only the edited row is refreshed.
		openAction = new Action("Open") {
			public void run() {
				Object selection = Viewers.getStructuredSelection(viewer).getFirstElement();
				if (selection instanceof Obj) {
					ObjectDialog dialog = new ObjectDialog(getViewSite().getShell());
					try {
						dialog.setInput((Obj) selection);
					} catch (IOException | CoreException e) {
						String message = e.getMessage();
						if (e.getCause() != null) {
							message += ": " + e.getCause().getMessage();
						}
						MessageDialog.openError(getSite().getShell(), "Error editing object", message);
						return;
					}
					if (dialog.open() == Dialog.OK) {
						Obj output = dialog.getOutput();
						if (!selection.equals(output) && output != null) {
							viewer.refresh();
							viewer.setSelection(new StructuredSelection(output));
						} else {
							viewer.refresh(selection);
						}
					}
				}
			}
		};
		openAction.setToolTipText("Open");
		openAction.setImageDescriptor(STImage.ACTION_EDIT.getDescriptor());

		// Deletes the selected object; when this fails with an IOException, the error is logged
		// and the tree is not refreshed.
		deleteAction = new Action() {
			public void run() {
				Object o = Viewers.getStructuredSelection(viewer).getFirstElement();
				if (o instanceof Obj) {
					try {
						Obj obj = (Obj) o;
						obj.delete();
						viewer.refresh();
					} catch (IOException e) {
						STPlugin.log("Error deleting" + o, e);
					}
				}
			}
		};
		deleteAction.setText("Delete");
		deleteAction.setToolTipText("Delete");
		deleteAction.setImageDescriptor(STImage.ACTION_DELETE.getDescriptor());

		// Reorders through the static ProjectModel method, then refreshes and reveals the same
		// object at its new place; downAction below mirrors this.
		upAction = new Action() {
			public void run() {
				Object o = Viewers.getStructuredSelection(viewer).getFirstElement();
				if (o instanceof Obj) {
					try {
						ProjectModel.moveUp((Obj) o);
						viewer.refresh();
						viewer.reveal(o);
					} catch (IOException e) {
						STPlugin.log(e);
					}
				}
			}
		};
		upAction.setText("Up");
		upAction.setToolTipText("Move up");
		upAction.setImageDescriptor(STImage.ACTION_UP_18PX.getDescriptor());

		downAction = new Action() {
			public void run() {
				Object o = Viewers.getStructuredSelection(viewer).getFirstElement();
				if (o instanceof Obj) {
					try {
						ProjectModel.moveDown((Obj) o);
						viewer.refresh();
						viewer.reveal(o);
					} catch (IOException e) {
						STPlugin.log(e);
					}
				}
			}
		};
		downAction.setText("Down");
		downAction.setToolTipText("Move down");
		downAction.setImageDescriptor(STImage.ACTION_DOWN_18PX.getDescriptor());

		// Clears the old marks, then checks an Obj alone or all objects of a Page against the
		// current device through DevicesView. Nothing is sent when no device is current or the
		// view cannot be shown. The returned objects are applied through a UIExecutor continuation
		// guarded by the viewer.
		identifyAction = new Action() {
			public void run() {
				errorObjects.clear();

				Object o = Viewers.getStructuredSelection(viewer).getFirstElement();
				List<Obj> objs;
				if (o instanceof Obj) {
					objs = Collections.singletonList((Obj) o);
				} else if (o instanceof Page) {
					objs = ((Page) o).getObjs();
				} else {
					return;
				}
				Device currentDevice = CurrentDeviceProvider.getInstance().currentDevice();
				if (currentDevice != null) {
					DevicesView devicesView = STPlugin.showView(getSite().getPage(),
							DevicesView.class);
					if (devicesView != null) {
						devicesView.processXpaths(currentDevice, objs)
								.thenAcceptAsync(errorObjs -> updateErrorObj(errorObjs),
										UIExecutor.getInstance().guarded(viewer));
					}
				}
			}
		};
		identifyAction.setText("Identify");
		identifyAction.setToolTipText("Identify");
		identifyAction.setImageDescriptor(STImage.ACTION_IDENTIFY.getDescriptor());
	}

	/**
	 * Replaces the marked set and refreshes the tree, so the label providers repaint row
	 * backgrounds.
	 */
	public void updateErrorObj(List<Obj> objs) {
		errorObjects.clear();
		errorObjects.addAll(objs);
		viewer.refresh();
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// Unregisters the listener that createPartControl registered, so the provider no longer
		// calls back into a disposed view.
		ProjectModelProvider.getInstance().removeProjectChangeListener(this);
		super.dispose();
	}

	private IProject currentProject() {
		// Returns null until an input has been set.
		return (IProject) viewer.getInput();
	}

	/**
	 * Creates a repository object from dropped element properties, after the user approves a name.
	 */
	public void addToRepository(TransferObj obj) {
		if (!obj.isValid()) {
			return;
		}
		ProjectModel<IFile> model = ProjectModelProvider.getInstance().getModel(obj.project);
		DumpNode actualJson = DumpNode.parse(obj.json);
		// The default name is the value of the first selected key with '.', ':', '/' and spaces
		// turned into underscores; for example "com.app:id/login btn" becomes
		// "com_app_id_login_btn", which is proposed as screen.com_app_id_login_btn.
		String defaultName = actualJson.getString(obj.selectedKeys.get(0)).replace('.', '_').replace(':', '_')
				.replace('/', '_').replace(' ', '_');
		ElementNameApprovalDialog inputDialog = new ElementNameApprovalDialog(viewer.getTree().getShell(),
				obj.screen + "." + defaultName, model);
		if (inputDialog.open() != Dialog.OK) {
			return;
		}

		Properties props = new Properties();

		props.setProperty("json", obj.json);
		props.setProperty("page", obj.screen);
		props.setProperty("context", obj.context);
		String firstKey = obj.selectedKeys.get(0);
		// A single id or name key is stored directly, so keys ["id"] give by=id and that value as
		// expression. Any other choice, such as ["class","text"], gives by=xpath with the
		// properties joined into one xpath.
		if (obj.selectedKeys.size() == 1 && (firstKey.equals("id") || firstKey.equals("name"))) {
			props.setProperty("by", firstKey);
			props.setProperty("expression", actualJson.getString(firstKey));
		} else {
			props.setProperty("by", "xpath");
			props.setProperty("expression", obj.selectedKeys.stream()
					.map(k -> Property.create(k, actualJson.getString(k))).collect(Property.joinToXpath()));
		}

		try {
			Obj createdObj = model.addObjFile(inputDialog.getValue(), props);
			// When the drop came from a project other than the one shown, the view switches to it
			// before revealing the new object.
			if (obj.project.equals(viewer.getInput())) {
				viewer.refresh();
			} else {
				setInput(obj.project);
			}
			viewer.reveal(createdObj);
		} catch (IOException e) {
			STPlugin.log(e);
		}
	}

	/**
	 * Every column's provider extends this class, so a marked object gets the colour across its
	 * whole row.
	 */
	class AbstractRepositoryLabelProvider extends ColumnLabelProvider {
		@Override
		public Color getBackground(Object element) {
			if ((element instanceof Obj) && errorObjects.contains(element)) {
				return STColor.UNIQUE_PROPERTY.get();
			}
			return null;
		}
	};

	/**
	 * Each provider shows one field in its own column; page names appear only on Page rows, and
	 * the object fields appear only on Obj rows.
	 */
	class PageLabelProvider extends AbstractRepositoryLabelProvider {
		@Override
		public String getText(Object element) {
			return (element instanceof Page ? ((Page) element).getName() : null);
		}
	}

	class NameLabelProvider extends AbstractRepositoryLabelProvider {
		@Override
		public String getText(Object element) {
			return (element instanceof Obj ? ((Obj) element).getName() : null);
		}
	}

	class TypeLabelProvider extends AbstractRepositoryLabelProvider {
		@Override
		public String getText(Object element) {
			return (element instanceof Obj ? ((Obj) element).getBy() : null);
		}
	}

	class ExpressionLabelProvider extends AbstractRepositoryLabelProvider {
		@Override
		public String getText(Object element) {
			return (element instanceof Obj ? ((Obj) element).getExpression() : null);
		}
	}

	/**
	 * Icon-only column: the image and tooltip come from the object's ContextTypeDesc, and an
	 * unknown context shows nothing.
	 */
	class ContextLabelProvider extends AbstractRepositoryLabelProvider {
		@Override
		public String getText(Object element) {
			return null;
		}

		private final ContextTypeDesc getDesc(Object element) {
			return element instanceof Obj ? ContextTypeDesc.byName(((Obj) element).getContext()) : null;
		}

		@Override
		public Image getImage(Object element) {
			ContextTypeDesc desc = getDesc(element);
			if (desc != null) {
				return desc.image.get();
			}
			return null;
		}

		@Override
		public String getToolTipText(Object element) {
			ContextTypeDesc desc = getDesc(element);
			if (desc != null) {
				return desc.tooltip;
			}
			return null;
		}
	}

	/**
	 * Icon columns that act as drag handles: the column index, not the icon, chooses the snippet,
	 * and only Obj rows show an image and tooltip.
	 */
	class ActionLabelProvider extends AbstractRepositoryLabelProvider {

		private final STImage image;
		private final String tooltip;

		public ActionLabelProvider(STImage image, String tooltip) {
			this.image = image;
			this.tooltip = tooltip;
		}

		@Override
		public String getText(Object element) {
			return null;
		}

		@Override
		public Image getImage(Object element) {
			return element instanceof Obj ? image.get() : null;
		}

		@Override
		public String getToolTipText(Object element) {
			return element instanceof Obj ? tooltip : null;
		}
	}

}

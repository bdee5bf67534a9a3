/*
 * Opens a dump from a storage input, draws its screenshot on a scrollable, zoomable canvas and
 * outlines every visible node's bounds on top of it. The view state is `canvasScale`,
 * `canvasOffsetX`/`canvasOffsetY` and `canvasFitToScreen`. Resize, scroll-bar and zoom handlers
 * write it, and both painting and mouse hit-testing read it to convert between canvas and image
 * coordinates. A mouse click selects the smallest node under the pointer. The selection controls
 * the context menu, the properties view and copying a unique XPath. An input of type
 * `DumpEditorInput` counts as unsaved until the save wizard writes it into the workspace and
 * switches the input.
 */
package com.torlelin.stae.editors;

import com.torlelin.cloud.v2.dump.DumpFile;
import com.torlelin.cloud.v2.dump.DumpFileUtils;
import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.dump.DumpNodeSignificantPropertyProvider;
import com.torlelin.cloud.v2.dump.DumpNodes;
import com.torlelin.cloud.v2.dump.DumpSource;
import com.torlelin.cloud.v2.dump.UXMode;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.cloud.views.SaveDumpWizard;
import com.torlelin.stae.internal.SoftRefCache;
import com.torlelin.stae.views.DumpPropertiesView;
import com.torlelin.stae.views.RepositoryView;
import com.torlelin.util.uniquexpath2.UniqueXpath;
import com.torlelin.util.uniquexpath2.UniqueXpathNotFoundException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.internal.ui.util.CoreUtility;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class DumpEditor extends EditorPart {

	public static final String EDITOR_ID = "com.torlelin.stae.editors.DumpEditor";

	/**
	 * `parseBoolean` yields false when the option is absent, so debug output is off unless the
	 * option is set to true; when on, `setScale` prints scale and offsets before and after each
	 * change.
	 */
	private static final boolean DEBUG = Boolean.parseBoolean(Platform.getDebugOption("com.torlelin.stae.ui/debug/dumpEditor"));

	private DumpFile<Image> dump;
	/**
	 * Wraps the dump with this editor as owner; it is handed to the properties view with the
	 * selection and removed from that view in `dispose`.
	 */
	private DumpSource<DumpEditor> root;
	/**
	 * Filled lazily in `copyUniqueXPath`, keyed by the current root node, so repeated copies on
	 * the same tree reuse one generator.
	 */
	private final SoftRefCache<DumpNode, UniqueXpath<DumpNode>> xpathGenerators = new SoftRefCache<>(2);

	private ToolItem zoomIn;
	private ToolItem zoomOut;
	private ToolItem zoomFitToScreen;

	private Canvas canvas;
	private ScrollBar hScroll;
	private ScrollBar vScroll;

	// The scroll-bars are hidden when Image fits to canvas, and shown otherwise.
	// In Image coordinates, the Image is drawn at [0,0] w/ the size of the image.
	// The following indicate how to be translated for the canvas.
	// `canvasScale` = how big is the Image in canvas.
	private double canvasScale = 1.0;
	// If the image was zoomed, this is part of the Image that is invisible.
	private int canvasOffsetX = 0;
	/**
	 * Offsets are zero or negative: a scroll-bar selection of 120 gives an offset of -120,
	 * shifting the image 120 pixels left or up.
	 */
	private int canvasOffsetY = 0;
	// In the not-fit-to-screen case, the knowledge what is visible is in the
	// scrollbars.

	private MenuItem menuItemIgnore;
	private MenuItem menuItemCopyXpath;
	private MenuItem menuItemCopyXpathSkipText;
	/**
	 * Drawn last in green; cleared when the dump source changes.
	 */
	private DumpNode selectedNode;

	// Whether the image is scaled to fit the canvas.
	private boolean canvasFitToScreen = true;

	// Elements that are "ignored" are meant to allow the test designer to expose
	// nested elements in dense structures (think collapsible toolbar, search bar,
	// nested RecyclerViews). Elements in this collection are filtered out from
	// drawing and search.
	private final Set<DumpNode> tempIgnore = new HashSet<>();

	// Cached screen bounding box of the dump; nodes outside of it are skipped.
	private DumpNode.Bounds screenArea;

	/**
	 * Each zoom-in multiplies the scale by 1.25 and each zoom-out divides by it, e.g. 1.0 → 1.25 →
	 * 1.5625.
	 */
	private static final double ZOOM_FACTOR = 1.25;
	/**
	 * A zoom-in whose result would exceed 4 is refused: from 1.0, six steps reach about 3.81 and
	 * the seventh (about 4.77) is rejected.
	 */
	private static final double MAX_SCALE = 4;
	/**
	 * Scale differences of at most 0.0001 are treated as no change by `setScale` and
	 * `calculateFitToScreenScale`.
	 */
	private static final double SCALE_PRECISION = 0.0001;
	/**
	 * With zero tolerance, zooming snaps back to fit-to-screen mode only when the new scale equals
	 * the fit scale exactly.
	 */
	private static final double FIT_TO_SCREEN_PRECISION = 0;

	@Override
	public void dispose() {
		if (dump != null) {
			// The dump's SWT image holds native resources, so it must be disposed together with
			// the editor.
			dump.getImage().dispose();
		}
		if (root != null) {
			DumpPropertiesView view = STPlugin.findView(getSite().getPage(), DumpPropertiesView.class);
			if (view != null) {
				view.removeDumpSource(root);
			}
		}
		super.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		doSave(SaveDumpWizard::new);
	}

	/**
	 * Acts only on inputs of type `DumpEditorInput`; other inputs are left as they are. The
	 * factory lets callers supply the wizard that receives the save function.
	 */
	public void doSave(Function<SaveDumpWizard.SaveFunction, IWizard> wizardFactory) {
		if (getEditorInput() instanceof DumpEditorInput) {
			final IWizard wizard = wizardFactory.apply(dumpFile -> {
					final IContainer parent = dumpFile.getParent();
					// Only a folder parent is created first, together with any missing ancestors;
					// a project parent is used as is.
					if (parent.getType() == IResource.FOLDER) {
						CoreUtility.createFolder((IFolder) parent, true, true, null);
					}
					// Copies the bytes of the input's local file into the new workspace file.
					dumpFile.create(new FileInputStream(((DumpEditorInput) getEditorInput()).file), true, null);
					// The input must be replaced before the dirty event fires, because `isDirty`
					// reads the input type and now returns false.
					setInputWithNotify(new FileEditorInput(dumpFile));
					updateTitle();
					firePropertyChange(IEditorPart.PROP_DIRTY);
			});
			final WizardDialog dialog = new WizardDialog(getSite().getShell(), wizard);
			dialog.open();
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// The contents are read through `getStorage`, so inputs of other types are rejected and
		// the editor does not open.
		if (!(input instanceof IStorageEditorInput)) {
			throw new PartInitException("Only IStorageEditorInput is supported");
		}
		setSite(site);
		setInput(input);
		// Try-with-resources closes both streams; any read or parse failure is wrapped into a
		// `PartInitException`.
		try (InputStream is = ((IStorageEditorInput) input).getStorage().getContents();
				BufferedInputStream bis = new BufferedInputStream(is);) {
			dump = DumpFile.readFromStream(Dump.FORMAT, bis);
			root = new DumpSource<>(dump, this);

			// Clearing `screenArea` makes the next paint recompute the bounding box from the new
			// tree, and the old selection may no longer belong to it.
			root.addPropertyChangeListener("source", e -> {
				// Reset on change of source.
				screenArea = null;
				selectedNode = null;
				canvas.redraw();
			});
		} catch (Exception ex) {
			throw new PartInitException("Error reading dump from file", ex);
		}
		updateTitle();
	}

	private void updateTitle() {
		setPartName(getEditorInput().getName());
	}

	@Override
	public boolean isDirty() {
		// An editor input of this type means the dump has not yet been written into the workspace.
		return getEditorInput() instanceof DumpEditorInput;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		// Fill the view area with our composite parent.
		parent.setLayout(new FillLayout());

		// Fill the view area with a composite for canvas+tool-bar.
		final Composite composite = new Composite(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		// Two columns: the canvas on the left and the vertical zoom tool-bar on the right.
		composite.setLayout(GridLayoutFactory.fillDefaults().spacing(1, 0).numColumns(2).create());

		// In the first cell, the canvas showing the dump image.
		canvas = new Canvas(composite, SWT.V_SCROLL // show the vertical scroll-bar when canvas is zoomed
				| SWT.H_SCROLL // show the horizontal scroll-bar when canvas is zoomed
				| SWT.NO_BACKGROUND // we will handle that..
				| SWT.NO_REDRAW_RESIZE
		);
		canvas.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

		hScroll = canvas.getHorizontalBar();
		vScroll = canvas.getVerticalBar();

		// In fit mode a resize only recomputes the scale. Otherwise the scroll-bar ranges are
		// recomputed, which can clamp their selection, and the offsets are resynced from it.
		canvas.addListener(SWT.Resize, event -> {
			if (canvasFitToScreen) {
				calculateFitToScreenScale();
				updateZoomActions();
			} else {
				// reposition according to ScrollBar changes
				updateScrollbars();
				if (canvasOffsetX != -hScroll.getSelection() || canvasOffsetY != -vScroll.getSelection()) {
					canvasOffsetX = -hScroll.getSelection();
					canvasOffsetY = -vScroll.getSelection();
					canvas.redraw();
				}
			}
		});
		hScroll.addListener(SWT.Selection, event -> {
			canvasOffsetX = -hScroll.getSelection();
			canvas.redraw();
		});
		vScroll.addListener(SWT.Selection, event -> {
			canvasOffsetY = -vScroll.getSelection();
			canvas.redraw();
		});

		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				showPropertiesView();
				showRepositoryView();
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// Converts canvas to image coordinates by removing the offset and dividing by the
				// scale: a click at x=300 with offset -100 and scale 2 maps to (300+100)/2 = 200.
				final DumpNode newSelection = findNodeAtLocation((int) ((e.x - canvasOffsetX) / canvasScale),
						(int) ((e.y - canvasOffsetY) / canvasScale));
				// other, non-selection clicks should not reset the selection.
				if (newSelection != null) {
					setSelectedNode(newSelection);
				}
			}
		});
		// navigate up the tree by ARROW_UP
		canvas.addListener(SWT.KeyDown, e -> {
			// Stops below the root container, so the top-most selectable node stays selected;
			// `doit = false` keeps the key from also scrolling the canvas.
			if (e.keyCode == SWT.ARROW_UP && selectedNode != null && selectedNode.getParent() != null && !selectedNode.getParent().isRootContainer()) {
				e.doit = false;
				setSelectedNode(selectedNode.getParent());
			}
		});
		// The image is painted first so the node outlines appear on top of it.
		canvas.addListener(SWT.Paint, e -> {
			if (dump != null) {
				paintImage(e.gc, dump.getImage());
			}
			if (root != null) {
				paintNodes(e.gc);
			}
		});

		// In the second cell, draw a tool-bar for canvas zoom operations.
		ToolBar toolbar = new ToolBar(composite, SWT.VERTICAL);
		toolbar.setLayoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.FILL).create());

		zoomIn = ZoomOperation.IN.createToolItem(toolbar);
		zoomOut = ZoomOperation.OUT.createToolItem(toolbar);
		zoomFitToScreen = ZoomOperation.FIT_TO_SCREEN.createToolItem(toolbar);

		zoomIn.addListener(SWT.Selection, e -> execute(ZoomOperation.IN));
		zoomOut.addListener(SWT.Selection, e -> execute(ZoomOperation.OUT));
		zoomFitToScreen.addListener(SWT.Selection, e -> execute(ZoomOperation.FIT_TO_SCREEN));

		Menu menu = new Menu(canvas);
		canvas.setMenu(menu);
		menuItemIgnore = new MenuItem(menu, SWT.PUSH);
		menuItemIgnore.setText("Ignore");
		// An ignored node is no longer drawn or hit-tested; clearing the selection also disables
		// the menu items and redraws.
		menuItemIgnore.addListener(SWT.Selection, e -> {
			if (selectedNode != null) {
				tempIgnore.add(selectedNode);
				setSelectedNode(null);
			}
		});

		menuItemCopyXpath = new MenuItem(menu, SWT.PUSH);
		menuItemCopyXpath.setText("Copy Unique XPath");
		menuItemCopyXpath.addListener(SWT.Selection, e -> copyUniqueXPath(UXMode.DEFAULT));

		menuItemCopyXpathSkipText = new MenuItem(menu, SWT.PUSH);
		menuItemCopyXpathSkipText.setText("Copy Unique XPath (skip text)");
		menuItemCopyXpathSkipText.addListener(SWT.Selection, e -> copyUniqueXPath(UXMode.SKIP_TEXT));

		// No node is selected yet, so this disables every context-menu item.
		updateActions();
		showRepositoryView();
	}

	/**
	 * Hides both scroll bars and sets the scale to the smaller of the width and height ratios so
	 * the whole image fits. For example, a 400x800 client area and a 1080x1920 image give
	 * min(0.370, 0.417) = 0.370. A redraw happens only when the scale changes by more than the
	 * tolerance.
	 */
	private void calculateFitToScreenScale() {
		final Rectangle clientArea = canvas.getClientArea();
		if (hScroll.getVisible()) {
			hScroll.setVisible(false);
			hScroll.setMaximum(clientArea.width);
			hScroll.setThumb(clientArea.width);
		}
		if (vScroll.getVisible()) {
			vScroll.setVisible(false);
			vScroll.setMaximum(clientArea.height);
			vScroll.setThumb(clientArea.height);
		}

		if (dump == null) {
			return;
		}

		final Rectangle imageArea = dump.getImage().getBounds();
		final double newScale = Math.min((double) clientArea.width / imageArea.width,
				(double) clientArea.height / imageArea.height);

		if (Math.abs(canvasScale - newScale) > SCALE_PRECISION) {
			this.canvasScale = newScale;
			canvas.redraw();
		}
	}

	/**
	 * Scroll-bar units are scaled-image pixels: the maximum is the scaled image size and the thumb
	 * is the client size. For example, a 1080-wide image at scale 2 is 2160; with an 800-wide
	 * client the overhang is 1360, giving an increment of 54 and a page increment of 680.
	 */
	private void updateScrollbars() {
		if (dump == null) {
			return;
		}

		// These are the same bars held in the fields `hScroll` and `vScroll`.
		final ScrollBar hScroll = canvas.getHorizontalBar();
		final ScrollBar vScroll = canvas.getVerticalBar();
		hScroll.setVisible(true);
		vScroll.setVisible(true);

		final Rectangle clientArea = canvas.getClientArea();
		final Rectangle imageArea = dump.getImage().getBounds();

		final int imageWidth = (int) Math.ceil(imageArea.width * canvasScale);
		final int imageHeight = (int) Math.ceil(imageArea.height * canvasScale);

		// canvas current visible part of the image..
		hScroll.setMaximum(imageWidth);
		hScroll.setThumb(clientArea.width);
		hScroll.setIncrement(Math.max(1, (imageWidth - clientArea.width) / 25));
		hScroll.setPageIncrement(Math.max(1, (imageWidth - clientArea.width) / 2));

		vScroll.setMaximum(imageHeight);
		vScroll.setThumb(clientArea.height);
		vScroll.setIncrement(Math.max(1, (imageHeight - clientArea.height) / 25));
		vScroll.setPageIncrement(Math.max(1, (imageHeight - clientArea.height) / 2));
	}

	private DumpPropertiesView showPropertiesView() {
		return STPlugin.showViewNoFocus(getSite().getPage(), DumpPropertiesView.class);
	}

	private void updatePropertiesView() {
		final DumpPropertiesView propertiesView = showPropertiesView();
		// The view lookup may return null, in which case nothing is updated.
		if (propertiesView != null) {
			propertiesView.updateNodeProperties(selectedNode, root);
		}
	}

	private RepositoryView showRepositoryView() {
		return STPlugin.showViewNoFocus(getSite().getPage(), RepositoryView.class);
	}

	/**
	 * Takes image coordinates. It collects every node containing the point, skipping ignored and
	 * off-screen ones, then returns the smallest by area. Because the comparison is `<=`, a later
	 * node in walk order wins a tie, e.g. between two 100x50 nodes. Returns null when nothing
	 * contains the point.
	 */
	private DumpNode findNodeAtLocation(int pointX, int pointY) {
		final List<DumpNode> found = new ArrayList<>();
		root.get().walkTree(element -> {
			// node ignore functionality
			if (tempIgnore.contains(element)) {
				return false;
			}
			// To weed out wrongful dump-data, where an element overflows the screen.
			if (isOffScreen(element)) {
				return false;
			}
			if (element.containsPoint(pointX, pointY)) {
				found.add(element);
			}
			return true;
		});
		// always returns the smallest area, or the last in UI-tree if equals.
		DumpNode result = null;
		long minArea = Long.MAX_VALUE;
		for (DumpNode el : found) {
			long newArea = el.getWidth().intValue() * el.getHeight().intValue();
			if (newArea <= minArea) {
				result = el;
				minArea = newArea;
			}
		}
		return result;
	}

	public void setSelectedNode(DumpNode node) {
		// Re-selecting the same node does nothing; otherwise the menus, the canvas and the
		// properties view are all refreshed. Null clears the selection.
		if (node != selectedNode) {
			selectedNode = node;
			updateActions();
			canvas.redraw();
			updatePropertiesView();
		}
	}

	private void updateActions() {
		final boolean isEnabled = (selectedNode != null);
		menuItemIgnore.setEnabled(isEnabled);
		menuItemCopyXpath.setEnabled(isEnabled);
		menuItemCopyXpathSkipText.setEnabled(isEnabled);
	}

	/**
	 * Scales the whole image into the canvas at the current offset. Since the canvas uses
	 * NO_BACKGROUND, any area the image does not cover is filled by hand so stale pixels are not
	 * left behind.
	 */
	private void paintImage(GC gc, Image image) {
		final Rectangle imagerec = image.getBounds();
		final Rectangle rec = canvas.getClientArea();
		final int targetImageWidth = (int) (imagerec.width * canvasScale);
		final int targetImageHeight = (int) (imagerec.height * canvasScale);

		gc.drawImage(image, 0, 0, imagerec.width, imagerec.height, canvasOffsetX, canvasOffsetY, targetImageWidth,
				targetImageHeight);

		final int imageRight = targetImageWidth + canvasOffsetX;
		final int imageBottom = targetImageHeight + canvasOffsetY;
		if (imageRight < rec.width || imageBottom < rec.height) {
			gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			if (imageRight < rec.width) { // draw to the right
				gc.fillRectangle(imageRight, 0, rec.width - imageRight, rec.height);
			}
			if (imageBottom < rec.height) { // draw to the bottom.
				// The bottom strip spans only the image width, because the right strip already
				// covers the bottom-right corner.
				gc.fillRectangle(0, imageBottom, targetImageWidth, rec.height - imageBottom);
			}
		}
	}

	/**
	 * Draws the rectangle of each node with a contrast color.<br>
	 * Important note: the tree is walked from a "parent", followed by its
	 * children. This allows drawing the smallest elements above their parents.
	 */
	private void paintNodes(GC gc) {
		// Computed lazily on first paint and kept until the dump source changes.
		if (screenArea == null) {
			screenArea = root.get().getScreenBoundingBox();
		}

		if (screenArea.hasCoordinates()) {
			// Clips to the scaled screen area, shifted by the offset, so outlines that overflow
			// the screen are cut off.
			int x = (int) (canvasScale * screenArea.getMinX());
			int y = (int) (canvasScale * screenArea.getMinY());
			int w = (int) (canvasScale * screenArea.getWidth());
			int h = (int) (canvasScale * screenArea.getHeight());
			gc.setClipping(new Rectangle(x + canvasOffsetX, y + canvasOffsetY, w, h));
		}

		root.get().walkTree(node -> {
			// node ignore functionality
			if (tempIgnore.contains(node)) {
				return false;
			}
			if (isOffScreen(node)) { // skip nodes outside of the screen area
				return false;
			}
			// The selected node is skipped here and drawn last, thicker and green, so it is never
			// hidden; nodes whose `ignored` property is true are not outlined but are still
			// walked.
			if (node != selectedNode && !Boolean.TRUE.equals(node.getBoolean("ignored"))) {
				drawNode(gc, node, colorOf(node));
			}
			return true;
		});

		if (selectedNode != null) {
			gc.setLineWidth(3);
			drawNode(gc, selectedNode, canvas.getDisplay().getSystemColor(SWT.COLOR_GREEN));
		}
		// Removes the clip so later drawing with this GC is not restricted.
		gc.setClipping((Rectangle) null);
	}

	private boolean isOffScreen(DumpNode node) {
		// Before the first paint `screenArea` is null, so no node is filtered as off-screen.
		if (screenArea != null && screenArea.isOffScreen(node)) {
			return true;
		}
		return false;
	}

	private Color colorOf(DumpNode node) {
		final int color;
		if (node.getDumpElementType() == com.torlelin.cloud.v2.dump.DumpNode.Type.WEB) {
			color = SWT.COLOR_BLUE;
		} else if (node.getDumpElementType() == com.torlelin.cloud.v2.dump.DumpNode.Type.NONINSTRUMENTED) {
			color = SWT.COLOR_YELLOW;
		} else {
			color = SWT.COLOR_RED;
		}
		// System colors are owned by the display and need no disposal.
		return canvas.getDisplay().getSystemColor(color);
	}

	/**
	 * Uses the same transform as `paintImage`, image coordinate × scale + offset: x=50 at scale
	 * 0.5 with offset -10 is drawn at 15.
	 */
	private void drawNode(GC gc, DumpNode node, Color color) {
		if (!node.hasArea()) {
			return;
		}

		gc.setForeground(color);

		int x = canvasOffsetX + (int) (node.getX().intValue() * canvasScale);
		int y = canvasOffsetY + (int) (node.getY().intValue() * canvasScale);
		int w = (int) (node.getWidth().intValue() * canvasScale);
		int h = (int) (node.getHeight().intValue() * canvasScale);
		gc.drawRectangle(x, y, w, h);
	}

	@Override
	public void setFocus() {
		canvas.setFocus();
		// Activating the editor pushes its own selection back into the shared properties view.
		updatePropertiesView();
	}

	private void copyUniqueXPath(final UXMode mode) {
		if (selectedNode == null) {
			return;
		}

		final DumpNodeSignificantPropertyProvider propertyProvider = DumpNodeSignificantPropertyProvider
				.byOs(DumpFileUtils.getOs(dump));
		final DumpNode rootNode = root.get();
		final UniqueXpath<DumpNode> xpathGenerator = xpathGenerators.get(rootNode,
				r -> DumpNodes.createUniqueXpathGenerator(r, propertyProvider));

		final String xpath;
		try {
			xpath = xpathGenerator.generate(mode.adapt(propertyProvider), selectedNode);
		} catch (UniqueXpathNotFoundException e) {
			canvas.getDisplay().beep();
			return;
		}

		// The XPath is shown in the status line as well as placed on the clipboard.
		getEditorSite().getActionBars().getStatusLineManager().setMessage(xpath);
		final Clipboard clipboard = new Clipboard(canvas.getDisplay());
		try {
			clipboard.setContents(new Object[] { xpath }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			// The clipboard holds native resources, so it is disposed even if setting the contents
			// fails.
			clipboard.dispose();
		}
	}

	public boolean isFitToScreen() {
		return canvasFitToScreen;
	}

	/**
	 * Half of the fit-to-screen scale: a fit scale of 0.37 allows zooming out to 0.185 at most.
	 */
	private double getMinScale() {
		// if two times smaller than fitting to screen - stop it, no one will want that
		final Rectangle clientArea = canvas.getClientArea();
		final Rectangle imageArea = dump.getImage().getBounds();
		return Math.min((double) clientArea.width / imageArea.width, (double) clientArea.height / imageArea.height)
				/ 2;
	}

	/**
	 * IN and OUT compute a candidate scale and refuse it outside [min, max]. A result that differs
	 * from the fit scale leaves fit mode through `setScale`. One exactly equal falls through to
	 * the fit-to-screen path. FIT_TO_SCREEN goes straight to that path, which does nothing if
	 * already in fit mode and otherwise resets the offsets and recomputes the scale.
	 */
	public void execute(ZoomOperation operation) {
		if (dump == null) {
			return;
		}

		if (operation == ZoomOperation.IN || operation == ZoomOperation.OUT) {
			final double newScale;
			switch (operation) {
				case IN:
					newScale = canvasScale * ZOOM_FACTOR;
					if (newScale > MAX_SCALE) {
						return;
					}
					break;
				case OUT:
					newScale = canvasScale / ZOOM_FACTOR;
					if (newScale < getMinScale()) {
						return;
					}
					break;
				default: throw new AssertionError();
			}
			Rectangle clientArea = canvas.getClientArea();
			Rectangle imageArea = dump.getImage().getBounds();
			double fitToScreenScale = Math.min((double) clientArea.width / imageArea.width,
					(double) clientArea.height / imageArea.height);
			if (Math.abs(fitToScreenScale - newScale) > FIT_TO_SCREEN_PRECISION) {
				setScale(newScale);
				return;
			}
		}
		if (canvasFitToScreen) {
			return;
		}
		canvasOffsetX = 0;
		canvasOffsetY = 0;
		canvasFitToScreen = true;
		calculateFitToScreenScale();
		updateZoomActions();
		canvas.redraw();
	}

	private void updateZoomActions() {
		// The tool items are enabled from whether one more step stays inside the scale limits.
		zoomIn.setEnabled(canvasScale * ZOOM_FACTOR < MAX_SCALE);
		zoomOut.setEnabled(canvasScale / ZOOM_FACTOR > getMinScale());
		zoomFitToScreen.setEnabled(true);
		zoomFitToScreen.setSelection(isFitToScreen());
	}

	public void setScale(double newScale) {
		// In fit mode the call always proceeds, even with an equal scale, so that it switches to
		// manual zoom and shows the scroll bars.
		if (!canvasFitToScreen && Math.abs(canvasScale - newScale) <= SCALE_PRECISION) {
			return; // no change
		}
		if (DEBUG) {
			System.out.println("before scale: scale=" + canvasScale + ", offsetX=" + canvasOffsetX + " offsetY="
					+ canvasOffsetY);
		}
		canvasFitToScreen = false;
		final Rectangle clientArea = canvas.getClientArea();

		// determine the Image-coordinates to center after scaling. (might be < 0)
		double centerX = (clientArea.width / 2 - canvasOffsetX) / canvasScale;
		double centerY = (clientArea.height / 2 - canvasOffsetY) / canvasScale;

		// the following line's order is intentional.
		canvasScale = newScale;
		updateScrollbars();

		if (dump != null) {
			final Rectangle imageBounds = dump.getImage().getBounds();
			final int imageWidth = (int) (imageBounds.width * newScale);
			final int imageHeight = (int) (imageBounds.height * newScale);

			// simple part..
			// set the base as centered, then check if > 0
			canvasOffsetX = Math.min((int) Math.round(clientArea.width / 2 - centerX * newScale), 0);
			canvasOffsetY = Math.min((int) Math.round(clientArea.height / 2 - centerY * newScale), 0);

			// If we overflow the edges, add some layback.
			int minOffsetX = Math.min(clientArea.width - imageWidth, 0); // zero or less
			if (canvasOffsetX < minOffsetX) {
				canvasOffsetX = minOffsetX;
			}
			int minOffsetY = Math.min(clientArea.height - imageHeight, 0);
			if (canvasOffsetY < minOffsetY) {
				canvasOffsetY = minOffsetY;
			}
			if (DEBUG) {
				System.out.println("after scale: scale=" + canvasScale + ", offsetX=" + canvasOffsetX + " offsetY="
						+ canvasOffsetY);
			}
			// The scroll-bar selections mirror the negated offsets so later scroll events continue
			// from the same position.
			hScroll.setSelection(-canvasOffsetX);
			vScroll.setSelection(-canvasOffsetY);
		}
		updateZoomActions();
		canvas.redraw();
	}
}

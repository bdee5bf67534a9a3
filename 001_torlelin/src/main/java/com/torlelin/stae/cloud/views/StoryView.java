/*
 * Shows analysis "stories" for the caret's line in the active text editor and for the lines
 * directly above and below it. A post-selection listener passes each text selection to
 * textSelectionChanged. That method reads the three lines' text, asks a new StoryServiceImpl for
 * the story elements of each line, and hands the result to the before, current or after Block.
 * Each Block renders its elements' HTML into a Browser. Its Canvas shows the first element that
 * has an image, scaled to fit, with that element's rectangle outlined in red. A Block owns the
 * images of the elements it holds and disposes them when they are replaced or when the view is
 * disposed.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.ide.code.AnalysisContext;
import com.torlelin.ide.code.AnalysisRange;
import com.torlelin.ide.code.StoryElement;
import com.torlelin.ide.code.StoryService;
import com.torlelin.ide.code.StoryServiceImpl;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.ui.ViewId;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The ID string equals the class's fully qualified name and is what the ViewId annotation
 * receives.
 */
@ViewId(StoryView.ID)
public class StoryView extends ViewPart {

	public static final String ID = "com.torlelin.stae.cloud.views.StoryView";

	/**
	 * One Block serves one line: the Browser shows the elements' text and the Canvas shows the
	 * first element image.
	 */
	private static class Block {
		private final Browser browser;
		private final Canvas canvas;
		/**
		 * Null whenever there is nothing to show; the paint listener reads this field at paint
		 * time, so whatever setStory last stored is what the next redraw draws.
		 */
		private StoryElement[] elements;

		public Block(Browser browser, Canvas canvas) {
			this.browser = browser;
			this.canvas = canvas;
			// The lambda reads the elements field on every paint rather than capturing the array
			// present at construction.
			this.canvas.addListener(SWT.Paint, e -> StoryView.paintCanvas(canvas, e.gc, elements));
		}

		/**
		 * A null or empty list clears the block, otherwise the list is copied into an array. The
		 * browser and canvas are then refreshed, and only after that are the images of the
		 * previous elements disposed, because the block owns them.
		 */
		public void setStory(List<? extends StoryElement> elements) {
			StoryElement[] oldElements = this.elements;
			if (elements == null || elements.isEmpty()) {
				if (oldElements == null) {
					// Skipping here avoids resetting the browser and repainting when the block is
					// already empty.
					return;  // already null
				}
				this.elements = null;
			} else {
				this.elements = elements.toArray(new StoryElement[elements.size()]);
			}
			// A null array renders as an empty string, which blanks the browser.
			this.browser.setText(renderStoryElementsToHtml(this.elements));
			this.canvas.redraw();
			if (oldElements != null) {
				for (StoryElement el : oldElements) {
					if (el.getImage() != null) {
						el.getImage().dispose();
					}
				}
			}
		}

		/**
		 * Each element's HTML is inserted as-is inside a size-5 font tag followed by a line break,
		 * so two elements give two such lines wrapped in one HTML element.
		 */
		private static String renderStoryElementsToHtml(StoryElement[] elements) {
			if (elements == null || elements.length == 0) {
				return "";
			}

			StringBuilder buf = new StringBuilder();

			buf.append("<HTML>\n");
			for (StoryElement element : elements) {
				buf.append("<font size=\"5\">");
				buf.append(element.getStoryHtml());
				buf.append("</font>");
				buf.append("<br>\n");
			}
			buf.append("</HTML>\n");

			return buf.toString();
		}
	}

	/**
	 * One block each for the previous, current and next line; they stay null until
	 * createPartControl builds the widgets.
	 */
	private Block before;
	private Block current;
	private Block after;


	/**
	 * Create contents of the view part.
	 */
	@Override
	public void createPartControl(Composite parent) {

		initSelectionListener();

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.marginWidth = 0;
		gl_container.marginHeight = 0;
		gl_container.horizontalSpacing = 0;
		container.setLayout(gl_container);

		Group beforeGroup = new Group(container, SWT.NONE);
		GridLayout gl_beforeGroup = new GridLayout(2, false);
		gl_beforeGroup.verticalSpacing = 0;
		gl_beforeGroup.marginWidth = 0;
		gl_beforeGroup.horizontalSpacing = 0;
		gl_beforeGroup.marginHeight = 0;
		beforeGroup.setLayout(gl_beforeGroup);
		beforeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		beforeGroup.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

		Browser beforeBrowser = new Browser(beforeGroup, SWT.NONE);
		beforeBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Canvas beforeCanvas = new Canvas(beforeGroup, SWT.NONE);
		// Unlike the current and after canvases, this one grabs spare vertical space; all three
		// ask for 200 by 150 pixels beside a browser that takes the remaining width.
		GridData gd_beforeCanvas = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
		gd_beforeCanvas.heightHint = 150;
		gd_beforeCanvas.widthHint = 200;
		beforeCanvas.setLayoutData(gd_beforeCanvas);

		this.before = new Block(beforeBrowser, beforeCanvas);

		Group grpCurrent = new Group(container, SWT.NONE);
		grpCurrent.setText("Current line");
		// Draws a black one-pixel border around the current-line group; using w - 1 and h - 1
		// keeps the rectangle's right and bottom edges inside the group's bounds.
		grpCurrent.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
				int h = grpCurrent.getBounds().height;
				int w = grpCurrent.getBounds().width;
				e.gc.drawRectangle(0, 0, w - 1, h - 1);
			}

		});
		GridLayout gl_grpCurrent = new GridLayout(2, false);
		gl_grpCurrent.verticalSpacing = 0;
		gl_grpCurrent.marginWidth = 0;
		gl_grpCurrent.horizontalSpacing = 0;
		gl_grpCurrent.marginHeight = 0;
		grpCurrent.setLayout(gl_grpCurrent);
		grpCurrent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));


		Browser currentBrowser = new Browser(grpCurrent, SWT.NONE);
		currentBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Canvas currentCanvas = new Canvas(grpCurrent, SWT.NONE);
		GridData gd_currentCanvas = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_currentCanvas.heightHint = 150;
		gd_currentCanvas.widthHint = 200;
		currentCanvas.setLayoutData(gd_currentCanvas);

		this.current = new Block(currentBrowser, currentCanvas);

		Group afterGroup = new Group(container, SWT.NONE);
		GridLayout gl_afterGroup = new GridLayout(2, false);
		gl_afterGroup.marginWidth = 0;
		gl_afterGroup.marginHeight = 0;
		gl_afterGroup.horizontalSpacing = 0;
		gl_afterGroup.verticalSpacing = 0;
		afterGroup.setLayout(gl_afterGroup);
		afterGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		Browser afterBrowser = new Browser(afterGroup, SWT.NONE);
		afterBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Canvas afterCanvas = new Canvas(afterGroup, SWT.NONE);
		GridData gd_afterCanvas = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_afterCanvas.heightHint = 150;
		gd_afterCanvas.widthHint = 200;
		afterCanvas.setLayoutData(gd_afterCanvas);

		this.after = new Block(afterBrowser, afterCanvas);
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// A block may still be null if the view is disposed before its controls were created.
		for (Block block : new Block[] { before, current, after }) {
			if (block != null && block.elements != null) {
				// setStory only disposes images it replaces, so the images still held by each
				// block are released here.
				Stream.of(block.elements).map(StoryElement::getImage).filter(Objects::nonNull).forEach(Image::dispose);
			}
		}
		super.dispose();
	}

	/**
	 * Paints the first element that has an image, scaled by the smaller of the width and height
	 * ratios so that it keeps its aspect ratio. For example, a 200x150 canvas and a 400x200 image
	 * give rates 0.5 and 0.75. With rate 0.5 the image is drawn at 200x100, and an element
	 * rectangle (40,20,100,50) is outlined at (20,10,50,25).
	 */
	private static void paintCanvas(Canvas canvas, GC gc, StoryElement[] story) {
		Image toPaint = null;
		Rectangle rec = null;

		if (story != null) {
			for (StoryElement st : story) {
				if (st.getImage() != null) {
					toPaint = st.getImage();
					rec = st.getRec();
					break;
				}
			}
		}

		Rectangle canrec = canvas.getClientArea();

		if (toPaint == null) {
			// With no image the client area only gets a white outline.
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			gc.drawRectangle(canrec);
		} else {
			//draw masked picture
			Rectangle imagerec = toPaint.getBounds();

			double rate = Math.min(((double) canrec.width / imagerec.width), ((double) canrec.height / imagerec.height));

			int targetImageWidth = (int) (imagerec.width * rate);
			int targetImageHeight = (int) (imagerec.height * rate);

			// The whole source image is drawn from the canvas's top-left corner at the scaled
			// size.
			gc.drawImage(toPaint, 0, 0, imagerec.width, imagerec.height, 0, 0, targetImageWidth, targetImageHeight);

			//draw mask
			if (rec != null) {
				gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				// The element rectangle is in image coordinates, so it is scaled by the same rate;
				// the int casts truncate toward zero.
				gc.drawRectangle(new Rectangle((int) (rec.x * rate), (int) (rec.y * rate), (int) (rec.width * rate), (int) (rec.height * rate)));
			}
		}
	}

	private void initSelectionListener() {
		ISelectionService service = getSite().getService(ISelectionService.class);
		// Post-selection events arrive once a selection has settled; only text selections made in
		// text editors are handled.
		service.addPostSelectionListener((part, selection) -> {
			if (!(part instanceof ITextEditor) || !(selection instanceof ITextSelection)) {
				return;
			}
			textSelectionChanged((ITextEditor) part, (ITextSelection) selection);
		});
	}

	/**
	 * Returns silently when the editor has no input or document, or when the input does not map to
	 * a workspace resource, whose project feeds the analysis context.
	 */
	private void textSelectionChanged(ITextEditor textEditor, ITextSelection ts) {

		IEditorInput editorInput = textEditor.getEditorInput();
		if (editorInput == null) {
			return;
		}

		IDocument document = textEditor.getDocumentProvider().getDocument(editorInput);
		if (document == null) {
			return;
		}

		IResource resource = ResourceUtil.getResource(editorInput);
		if (resource == null) {
			return;
		}

		try {
			AnalysisContext context = new AnalysisContext(resource.getProject());
			// A new context and service are created on every selection change, so nothing is
			// cached between calls.
			StoryService storyService = new StoryServiceImpl();

			// The zero-based line index comes from the selection's start offset.
			int currentLineIndex = document.getLineOfOffset(ts.getOffset());

			//update story for previous line
			if (currentLineIndex > 0) {
				// A previous line exists only when the index is above zero; on the first line the
				// before block is cleared instead.
				IRegion previousRegion = document.getLineInformation(currentLineIndex - 1);
				String previousLine = document.get(previousRegion.getOffset(), previousRegion.getLength());
				// The range covers the whole line: both offset pairs are 0 and the line length, so
				// a line "abc" gives 0, 3, 0, 3.
				this.before.setStory(storyService.processStories(context, "line",
						new AnalysisRange(previousLine, 0, previousLine.length(),
								0, previousLine.length())));
			} else {
				this.before.setStory(null);
			}

			//update story for current line
			IRegion currentRegion = document.getLineInformation(currentLineIndex);
			String currentLine = document.get(currentRegion.getOffset(), currentRegion.getLength());
			this.current.setStory(storyService.processStories(context, "line",
					new AnalysisRange(currentLine, 0, currentLine.length(),
							0, currentLine.length())));

			//update story for next line
			if (currentLineIndex + 1 < document.getNumberOfLines()) {
				IRegion nextRegion = document.getLineInformation(currentLineIndex + 1);
				String nextLine = document.get(nextRegion.getOffset(), nextRegion.getLength());
				this.after.setStory(storyService.processStories(context, "line",
						new AnalysisRange(nextLine, 0, nextLine.length(),
								0, nextLine.length())));
			} else {
				this.after.setStory(null);
			}
		} catch (Exception ex) {
			STPlugin.log(ex);
		}
	}

}

/*
 * Shows one repository object in a side view: four text rows (name, page, by, expression) and a
 * scaled page image with a red box around the object. setObject runs a background Job that reads
 * the object's fields and loads the image through getObjImage, then hands each result to the UI
 * thread with asyncExec. The image and its box (toPaint, rec) are only replaced inside those UI
 * runnables and are read by the canvas paint listener, so both stay on the UI thread. The view
 * owns toPaint and disposes it when it is replaced or the view closes.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.dump.DumpFile;
import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.ide.code.ObjImage;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.editors.Dump;
import com.torlelin.stae.model.ProjectModelProvider;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ObjectView extends ViewPart {
	
	public static final String ID = "com.torlelin.stae.views.ObjectView";
	
	private Label objNameLabel = null;
	private Label screenNameLabel = null;
	private Label byValueLabel = null;
	private Label expressionValueLabel = null;
	/**
	 * Page image currently drawn; owned by this view and disposed before being replaced.
	 */
	private Image toPaint = null;
	/**
	 * Object bounds in the image's own pixel coordinates, scaled at paint time; null when the
	 * object has no coordinates.
	 */
	private Rectangle rec = null;
	private Canvas imageCanvas = null;
	private Composite parent = null;
	
	public ObjectView() {
		;
	}

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// Two columns, so each caption label is followed by its value widget on the same row.
		GridLayout layout = new GridLayout(2,false);
		parent.setLayout(layout);
		
		// Object's name
	    Label nameLabel = new Label(parent, SWT.NONE);
	    nameLabel.setText("Name:");
	    objNameLabel = new Label(parent,SWT.NONE);	   
	    GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		objNameLabel.setLayoutData(gridData);
		
		// Object's page name
		Label screenLabel = new Label(parent, SWT.NONE);
		screenLabel.setText("Page:");
		screenNameLabel = new Label(parent, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		screenNameLabel.setLayoutData(gridData);
	    
	    // Object's "by" value
	    Label byLabel = new Label(parent,SWT.NONE);
	    byLabel.setText("By:");
	    byValueLabel = new Label(parent,SWT.NONE);
	    gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		byValueLabel.setLayoutData(gridData);
	    
	    // Object's "expression" value
	    Label expLabel = new Label(parent,SWT.NONE);
	    expLabel.setText("Expression:");
	    expressionValueLabel = new Label(parent,SWT.NONE);
	    gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		expressionValueLabel.setLayoutData(gridData);
	    
	    // Object's image
	    Label viewLabel = new Label(parent,SWT.NONE);
	    viewLabel.setText("View:");
	    gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		viewLabel.setLayoutData(gridData);
	    
	    imageCanvas = new Canvas(parent,SWT.NONE);
	    gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		// The hints give the canvas an initial 250 by 250 size before fill and grab let it grow.
		gridData.widthHint = 250;
		gridData.heightHint = 250;
		gridData.grabExcessHorizontalSpace = true;
		imageCanvas.setLayoutData(gridData);
	    imageCanvas.addPaintListener(new PaintListener() {	
			@Override
			public void paintControl(PaintEvent e) {
				Rectangle canrec = imageCanvas.getClientArea();
				// With no image, only a white outline of the client area is drawn.
				if (toPaint == null) {
					e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
					e.gc.drawRectangle(canrec);					
				} else {
					Rectangle imagerec = toPaint.getBounds();
					// One rate for both axes keeps the aspect ratio, and the image is anchored at
					// the top left. For a 250x250 canvas and a 1000x500 image, rate is min(0.25,
					// 0.5) = 0.25, so it is drawn at 250x125.
					double rate = Math.min(canrec.width / (double) imagerec.width,canrec.height / (double) imagerec.height);
					int targetImageWidth = (int) (imagerec.width * rate);
					int targetImageHeight = (int) (imagerec.height * rate);
					e.gc.drawImage(toPaint, 0, 0, imagerec.width, imagerec.height, 0, 0,targetImageWidth, targetImageHeight);
					if (rec != null) {					
						e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
						// The box is scaled with the same rate and truncated to int: with rate
						// 0.25, a box at (400, 100) sized 80x40 becomes (100, 25) sized 20x10.
						e.gc.drawRectangle(new Rectangle((int) (rec.x * rate), (int) (rec.y * rate), (int) (rec.width * rate), (int) (rec.height * rate)));
					}
				}
			}
		});
	}

	@Override
	public void setFocus() {
		;
	}

	@Override
	public void dispose() {
		if (toPaint != null) {
			toPaint.dispose();
			toPaint = null;
		}
		super.dispose();
	}
	
	public void setObject(Obj obj) {
		Job job = new Job("") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (obj != null) {
					// Without a current project there is nowhere to read the files from, so the
					// job ends with no change to the view.
					if (ProjectModelProvider.getInstance().getProject() == null) {
						return Status.OK_STATUS;
					}
					IProject proj = ProjectModelProvider.getInstance().getProject();
					String objName = obj.getName();
					String pageName = obj.getPage().getName();
					String byValue = obj.getBy();
					String expressionValue = obj.getExpression();
					// Labels are SWT widgets and may only be touched on the UI thread, so the text
					// is posted there while this job goes on to load the image.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {						
						@Override
						public void run() {
							objNameLabel.setText(objName);
							screenNameLabel.setText(pageName);
							byValueLabel.setText(byValue);
							expressionValueLabel.setText(expressionValue);							
						}
					});
					ObjImage result = getObjImage(pageName, objName, proj);				
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							// The view may have closed while the job ran; the new image then has
							// no owner and is disposed here.
							if (imageCanvas.isDisposed()) {
								if (result.image != null) {
									result.image.dispose();
								}
								return;
							}
							// Free the previous image before replacing it, then redraw so the
							// paint listener shows the new one.
							if (toPaint != null) {
								toPaint.dispose();
							}
							toPaint = result.image;
							rec = result.rec;
							imageCanvas.redraw();
						}				
					});
				}
				return Status.OK_STATUS;					
			}
		};
		job.schedule();
	}
	
	/**
	 * Reads repo/<page>.<objName>.obj as a properties file and, if it exists, the page image from
	 * pages/<page>.dump plus the object bounds from its "json" property. For page "Login" and
	 * object "user" it opens repo/Login.user.obj and pages/Login.dump. Any failure is logged and
	 * whatever was read so far is returned, so callers always get an ObjImage whose image and rec
	 * may be null; a non-null image must be disposed by the caller.
	 */
	public static ObjImage getObjImage(String page, String objName, IProject proj) {
        Image toPaint = null;
        Rectangle rec = null;
        Properties objProps = new Properties();
        IFile objFile = proj.getFolder("repo").getFile(page + "." + objName + ".obj");

        if (objFile.exists()) {
            try {
                try (InputStream in = objFile.getContents()) {
                    objProps.load(in);
                    String jsonStr = objProps.getProperty("json");
                    IFile pageFile = proj.getFolder("pages").getFile(page + ".dump");
                    // The image is loaded only when both the object file and the dump exist.
                    if (pageFile.exists()) {
                        DumpFile<Image> d = Dump.readFromFile(pageFile);
                        toPaint = d.getImage();

                        if (jsonStr != null) {
                            DumpNode json = DumpNode.parse(jsonStr);
                            // A node without coordinates leaves rec null, so only the image is
                            // painted.
                            if (json.hasCoordinates()) {
                                rec = new Rectangle(json.getX(), json.getY(), json.getWidth(), json.getHeight());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                STPlugin.log("Unable to read object file", ex);
            }
        }

        return new ObjImage(toPaint, rec, objProps);
    }


}

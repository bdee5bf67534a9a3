/*
 * Asks for a new element's name and checks it against the project model on every edit. A model
 * error disables OK, a warning relabels it "Overwrite", and the model's message shows under the
 * field. The typed text is kept in value, which callers read with getValue after the dialog
 * closes.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.repo.ObjStatus;
import com.torlelin.cloud.v2.repo.ProjectModel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for setting name of a new element
 *
 */
public class ElementNameApprovalDialog extends Dialog {

	private Text text;
	private String value = null;
	private Label warningText;
	private final ProjectModel<?> model;
	
	public ElementNameApprovalDialog(Shell parentShell, String startValue, ProjectModel<?> model) {
		super(parentShell);
		this.value = startValue;
		this.model = model;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Element Name");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setText("Please set the name for this element");
		
		text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// startValue must not be null, because SWT Text.setText rejects null.
		text.setText(value);
		// The listener is added after the initial setText, so filling the field does not call
		// validate before the OK button exists.
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				value = text.getText();
				validate();
			}
		});
		
		warningText = new Label(container, SWT.NONE);
		warningText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		return container;
	}
	
	 /**
	  * JFace builds the dialog area before the button bar, so text and warningText already exist
	  * when this first validate checks the start value.
	  */
	 protected void createButtonsForButtonBar(Composite parent) {
		 createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	     createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	     validate();
	 }
	 
	 public void validate() {
		 ObjStatus status = model.validateQualifiedObjName(text.getText());
		 // getButton returns null before createButtonsForButtonBar, so validate must only run once
		 // the buttons exist.
		 Button okButton = getButton(IDialogConstants.OK_ID);
		 okButton.setEnabled(!status.isError());
		 okButton.setText(status.isWarning() ? "Overwrite" : "OK");
		 warningText.setText(status.getMessage());
	 }
	 
	 public String getValue() {
		 return value;
	 }

	@Override
	protected Point getInitialSize() {
		return new Point(482, 189);
	}

}

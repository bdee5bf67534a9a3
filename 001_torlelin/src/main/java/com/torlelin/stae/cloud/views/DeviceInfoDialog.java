/*
 * Modal dialog that shows seven device properties in a three-column grid of caption, value and
 * spacer. On the S/N row, a copy button takes the spacer's place and puts the serial number on the
 * clipboard. setValues must be called before open, because createDialogArea copies the fields into
 * the labels only once, when the area is built. It has a single Close button.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.stae.internal.STImage;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DeviceInfoDialog extends Dialog {

	private Label nameLabel;
	private Label osLabel;
	private Label versionLabel;
	private Label modelLabel;
	private Label screenLabel;
	private Label categoryLabel;
	private Label snLabel;

	private String name;
	private Device.OS os;
	private String version;
	private String model;
	private String screen;
	private String category;
	private String sn;

	public DeviceInfoDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Device Information");
	}

	/**
	 * This only stores the values. Calling it after the dialog is open does not update the labels.
	 */
	public void setValues(String name, Device.OS os, String version, String model, String screen, String category,
			String sn) {
		this.name = name;
		this.os = os;
		this.version = version;
		this.model = model;
		this.screen = screen;
		this.category = category;
		this.sn = sn;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The cast relies on the base Dialog giving its dialog area a GridLayout. Widening it to
		// three columns means every row must add exactly three controls.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 3;

		Label lblName = new Label(container, SWT.NONE);
		lblName.setText("Name:");

		nameLabel = new Label(container, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		// This empty label fills the third column, so the next caption starts a new row.
		new Label(container, SWT.NONE);

		Label lblOs = new Label(container, SWT.NONE);
		lblOs.setText("OS:");

		osLabel = new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblVersion = new Label(container, SWT.NONE);
		lblVersion.setText("Version:");

		versionLabel = new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblModel = new Label(container, SWT.NONE);
		lblModel.setText("Model:");

		modelLabel = new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblScreen = new Label(container, SWT.NONE);
		lblScreen.setText("Screen:");

		screenLabel = new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblCategory = new Label(container, SWT.NONE);
		lblCategory.setText("Category:");

		categoryLabel = new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblSN = new Label(container, SWT.NONE);
		lblSN.setText("S/N:");

		// The S/N row has no spacer, because the copy button fills its third column.
		snLabel = new Label(container, SWT.NONE);

		Button btnCopy = new Button(container, SWT.NONE);
		btnCopy.setImage(STImage.ACTION_COPY_16PX.get());
		btnCopy.setToolTipText("Copy to Clipboard");
		btnCopy.addListener(SWT.Selection, e -> {
			// A Clipboard holds native resources, so one is created for each click and disposed in
			// finally even if setContents throws.
			Clipboard clipboard = new Clipboard(parent.getDisplay());
			try {
				// This copies the sn field as plain text, which is the value given to setValues,
				// not what the label shows now.
				clipboard.setContents(new Object[] { sn }, new Transfer[] { TextTransfer.getInstance() });
			} finally {
				clipboard.dispose();
			}
		});

		nameLabel.setText(name);
		// The OS is an enum and is shown by its constant name. A null OS shows an empty label.
		osLabel.setText(os != null ? os.name() : "");
		versionLabel.setText(version);
		modelLabel.setText(model);
		screenLabel.setText(screen);
		categoryLabel.setText(category);
		snLabel.setText(sn);

		return container;
	}

	/**
	 * Create contents of the button bar: a single Close button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses the OK id with a Close label, so closing with the button returns
		// OK.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}

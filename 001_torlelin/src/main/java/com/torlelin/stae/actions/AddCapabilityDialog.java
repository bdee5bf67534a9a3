/*
 * Modal dialog that collects one new key/value pair. OK stays disabled until the key is non-empty,
 * absent from the caller's set of existing keys, and made only of letters, digits, underscores and
 * dots. Both text fields copy into fields on every edit, and only the key's listener re-runs
 * validation. Callers read getKey and getValue after the dialog closes; the value is never checked
 * and may stay empty.
 */
package com.torlelin.stae.actions;

import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddCapabilityDialog extends Dialog {

	private String key="";
	private String value="";
	/**
	 * Existing keys supplied by the caller, only read here to reject duplicates.
	 */
	Set<String> keySet;
	/**
	 * Used with matches(), so the whole key must consist of these characters: my.key_1 passes,
	 * while my-key or a key containing a space does not.
	 */
	private final Pattern pattern = Pattern.compile("^[a-zA-Z0-9_.]+");


	public AddCapabilityDialog(Shell parentShell, Set<String> keySet) {
		super(parentShell);
		this.keySet=keySet;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add Key");
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(300, 160);
	}
	

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite dialogArea = (Composite) super.createDialogArea(parent);

		final Composite container = new Composite(dialogArea, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Four equal-width columns: each label takes one column and its text field spans the other
		// three.
		container.setLayout(
		        GridLayoutFactory.fillDefaults().numColumns(4).spacing(10, 10).equalWidth(true).create());

		final Label keyLabel = new Label(container, SWT.NONE);
		keyLabel.setText("Key");
		GridData labelData = GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create(); 
		keyLabel.setLayoutData(labelData);
		
		final Text keyText = new Text(container, SWT.BORDER);
		GridData textData = GridDataFactory.fillDefaults().grab(true, false).span(3, 1).create(); 
		keyText.setLayoutData(textData);
		// Copying on each edit keeps the values readable after the dialog closes and its widgets
		// are disposed.
		keyText.addModifyListener(e -> {
			key=keyText.getText();
			validateKey();
		});

		final Label valueLabel = new Label(container, SWT.NONE);
		valueLabel.setText("Value");
		valueLabel.setLayoutData(labelData);

		final Text valueText = new Text(container, SWT.BORDER);
		valueText.setLayoutData(textData);
		valueText.addModifyListener(e -> value = valueText.getText());

		return container;
	}
	
	private void validateKey(){
		// For example, with keySet {platformName}, typing platformName disables OK, while
		// platformVersion enables it.
		boolean ok = !key.isEmpty() && !keySet.contains(key) && pattern.matcher(key).matches();
		getButton(IDialogConstants.OK_ID).setEnabled(ok);
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// OK starts disabled because validation runs only on a key edit, so an untouched dialog
		// cannot be confirmed.
		if (id == IDialogConstants.OK_ID)
			button.setEnabled(false);
		return button;
	}

}

/*
 * Shows a small dialog where the user picks a browser with two radio buttons and edits a start
 * URL. Widget listeners copy each choice into fields, so getOS and getUrl still work after the
 * dialog closes and its widgets are gone. Choosing Chrome maps to Android and Safari maps to iOS.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.pojo.Device;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BrowserSelectionDialog extends Dialog {
    private Text urlText;
    private Button btnChrome;
    private Button btnSafari;

    /**
     * Initial URL that fills the text box; it is replaced on every edit.
     */
    private String url = "https://google.com";
    /**
     * Only the Chrome button has a listener. Selecting Safari unchecks Chrome, and SWT then fires
     * a selection event on Chrome with getSelection false, which keeps this flag correct.
     */
    private boolean isChrome = true;

    public BrowserSelectionDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        Composite clientArea = new Composite(container, SWT.NONE);
        clientArea.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        clientArea.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());

        // eclipse label hack for alignment
        new Label(clientArea, SWT.NONE);

        Composite buttons = new Composite(clientArea, SWT.NONE);
        buttons.setLayout(new RowLayout(SWT.HORIZONTAL));

        this.btnChrome = new Button(buttons, SWT.RADIO);
        btnChrome.setSelection(true);
        btnChrome.setText("Chrome");
        btnChrome.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                isChrome = btnChrome.getSelection();
            }
        });
        this.btnSafari = new Button(buttons, SWT.RADIO);
        btnSafari.setText("Safari");

        Label lblUrl = new Label(clientArea, SWT.NONE);
        lblUrl.setText("URL:");

        this.urlText = new Text(clientArea, SWT.BORDER);
        urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        urlText.setText(url);

        urlText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                // The text is copied on every keystroke, so the value is still available after the
                // dialog closes and the Text widget is disposed.
                url = urlText.getText();

            }
        });

        return container;
    }

    public Device.OS getOS() {
        return isChrome ? Device.OS.ANDROID : Device.OS.IOS;
    }

    public String getUrl() {
        if (!this.url.startsWith("https://") && !this.url.startsWith("http://")) {
            return "http://" + this.url;
        }
        return this.url;
    }

    @Override
    protected Point getInitialSize() {
        // Fixed starting size of 450 by 188 pixels, sized for the single radio row and the URL
        // line.
        return new Point(450, 188);
    }
}

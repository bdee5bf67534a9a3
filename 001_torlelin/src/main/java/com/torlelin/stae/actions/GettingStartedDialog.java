/*
 * Shows a Getting Started dialog whose body is a FormText built from an HTML resource in the
 * plugin bundle. Links open in the workbench's external browser, and a single Close button
 * dismisses it.
 */
package com.torlelin.stae.actions;

import com.torlelin.stae.STPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;

public class GettingStartedDialog extends TrayDialog {

    public GettingStartedDialog(Shell shell) {
        super(shell);
    }

    @Override
    public void create() {
        super.create();
        // The title is set after super.create(), because the shell exists only from then.
        getShell().setText("Getting Started");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        FormText text = new FormText(composite, SWT.NULL);
        // Fills the dialog and grows with it, with a 500-pixel width hint and the default height.
        text.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(500, -1).create());
        text.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                try {
                    IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
                    // The href is read as a URL string; a malformed one throws
                    // MalformedURLException, an IOException, so it is logged with a beep just like
                    // a browser failure.
                    browser.openURL(new URL((String) e.getHref()));
                } catch (IOException | PartInitException ee) {
                    STPlugin.log("Error opening browser", ee);
                    getShell().getDisplay().beep();
                }
            }
        });
        try {
            try (InputStream stream = FileLocator.openStream(STPlugin.getDefault().getBundle(), new Path("resources/getting_started.html"), false)) {
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    StringBuilder sb = new StringBuilder();
                    // The file content is wrapped in form tags so that setText, with tag parsing
                    // on, reads it as FormText markup.
                    sb.append("<form>");
                    char[] buffer = new char[4096];
                    int len;
                    // Reads UTF-8 text in 4096-character chunks until read returns -1 at end of
                    // stream.
                    while ((len = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, len);
                    }
                    sb.append("</form>");
                    text.setText(sb.toString(), true, false);
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            STPlugin.log("Error reading getting_started content", ex);
            text.setText("See https://docs.vendor.example/", false, true);
        }
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only one button is added; it uses the OK id, so closing through it returns OK.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }
}

/*
 * When the command runs, opens the address stored under cloud.url in the cloud preferences in the
 * workbench's external browser.
 */
package com.torlelin.stae.actions;

import com.torlelin.stae.STPlugin;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class OpenCloudWebHandler extends AbstractHandler {

    public OpenCloudWebHandler() {
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        String url = STPlugin.getCloudPreferences().get("cloud.url", null);
        // A missing or empty preference makes the command do nothing. A malformed URL or a browser
        // failure is only logged.
        if (url != null && !url.isEmpty()) {
            try {
                IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
                browser.openURL(new URL(url));
            } catch (IOException | PartInitException e) {
                STPlugin.log("Error opening browser", e);
            }
        }
        return null;
    }

}

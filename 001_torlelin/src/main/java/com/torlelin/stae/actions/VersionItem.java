/*
 * Adds a disabled menu entry showing the plugin bundle's major and minor version followed by the
 * build id.
 */
package com.torlelin.stae.actions;

import com.torlelin.stae.STPlugin;

import java.util.Objects;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.osgi.framework.Version;

public class VersionItem extends ContributionItem {

    private MenuItem menuItem;

    public VersionItem() {
    }

    @Override
    public void fill(Menu menu, int index) {
        // The item is created only once; later fill calls do nothing until dispose clears it. A
        // negative index appends the item at the end.
        if (menuItem == null) {
            if (index >= 0) {
                menuItem = new MenuItem(menu, SWT.PUSH, index);
            } else {
                menuItem = new MenuItem(menu, SWT.PUSH);
            }
            Version version = STPlugin.getDefault().getBundle().getVersion();
            // For example, version 3.2 with build id 145 shows "Version: 3.2.145"; a null build id
            // shows the fallback text instead.
            menuItem.setText("Version: " + version.getMajor() + "." + version.getMinor() + "."
                    + Objects.toString(STPlugin.getBuildId(), "unknwon"));
            menuItem.setEnabled(false);
        }
    }

    @Override
    public void dispose() {
        if (menuItem != null) {
            menuItem.dispose();
            menuItem = null;
        }
    }
}

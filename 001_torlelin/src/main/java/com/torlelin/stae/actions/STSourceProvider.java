/*
 * Exposes the cloud connection state to the workbench as the source variable CLOUD_CONNECTED, so
 * expressions can test it. It registers with CloudProvider on initialize and reports the live
 * state on request. It fires a change on every connect or disconnect until dispose unregisters it.
 */
package com.torlelin.stae.actions;

import com.torlelin.ide.cloud.CloudConnectionListener;
import com.torlelin.ide.cloud.CloudProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.services.IServiceLocator;

public class STSourceProvider extends AbstractSourceProvider implements CloudConnectionListener {

    /**
     * Expressions that test the connection state must use exactly this name.
     */
    public static final String CLOUD_CONNECTED = "com.torlelin.stae.ui.cloudConnected";

    @Override
    public void initialize(IServiceLocator locator) {
        super.initialize(locator);
        CloudProvider.getInstance().addCloudConnectionListener(this);
    }

    @Override
    public void dispose() {
        CloudProvider.getInstance().removeCloudConnectionListener(this);
    }

    @Override
    public Map<?, ?> getCurrentState() {
        Map<String, Object> map = new HashMap<>();
        map.put(CLOUD_CONNECTED, CloudProvider.getInstance().isConnectedNow());
        return map;
    }

    @Override
    public String[] getProvidedSourceNames() {
        return new String[]{CLOUD_CONNECTED};
    }

    private void fireNotification(boolean value) {
        // Fires the new value under the WORKBENCH source priority.
        fireSourceChanged(ISources.WORKBENCH, CLOUD_CONNECTED, value);
    }

    @Override
    public void cloudConnected() {
        fireNotification(true);
    }

    @Override
    public void cloudDisconnected() {
        fireNotification(false);
    }
}

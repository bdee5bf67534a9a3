package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.screen.ConnectionProblemListener;
import com.torlelin.stae.STPlugin;

class DeviceTabClosure2 implements ConnectionProblemListener {

  private final DeviceTab tab;

  DeviceTabClosure2(DeviceTab t) {
    tab = t;
  }

  @Override
  public void onConnectionProblem() {
      STPlugin.logWarningMessage("Connection problem was detected - Trying to reconnect...");
      tab.showConnectionProblem();
  }


  @Override
  public void onConnectionProblemResolved() {
      STPlugin.logInfo("Connection problem was resolved successfully");
      tab.hideConnectionProblem();
  }
}

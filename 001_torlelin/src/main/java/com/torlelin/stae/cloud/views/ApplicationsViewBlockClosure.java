package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.pojo.app.ApplicationGroup;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplicationsViewBlockClosure extends SelectionAdapter {
  private final ApplicationsView.Block block;
  private final ApplicationsView view;

  ApplicationsViewBlockClosure(ApplicationsView.Block block, ApplicationsView view) {
    this.block = block;
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    ApplicationGroup g = block.currentGroup();
    g.setCurrentIndex(block.versionCombo.getSelectionIndex());
    block.imageLabel.setImage(view.createImage(g.getCurrentApp().getApplicationIcon()));

    block.instrumentButton.setSelection(view.isInstrumented(g));
    block.resetButton.setSelection(view.isWithoutReset(g));
  }
}

package com.torlelin.stae.cloud.views;

import com.torlelin.stae.internal.java.JavaCodeDropListener;
import com.torlelin.stae.internal.java.JavaCodeTransfer;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

class ApplicationsViewBlockClosure2 extends DragSourceAdapter {
  private final ApplicationsView.Block block;
  private final ApplicationsView view;

  ApplicationsViewBlockClosure2(ApplicationsView.Block block, ApplicationsView view) {
    this.block = block;
    this.view = view;
  }

  @Override
  public void dragStart(DragSourceEvent e) {
    // add drag enter listener so an application can be dropped into the java code.
    JavaCodeDropListener.installIntoActiveEditors();
  }

  @Override
  public void dragSetData(DragSourceEvent e) {
    if (JavaCodeTransfer.getInstance().isSupportedType(e.dataType)) {
      String value = view.getApplicationDragData(block.currentGroup());
      if (value != null) {
        e.data = JavaCodeTransfer.createData(value);
        return;
      }
    }
    e.doit = false;
  }
}

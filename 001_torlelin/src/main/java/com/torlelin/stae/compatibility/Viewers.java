/*
 * Static helper that returns a viewer's selection typed as an IStructuredSelection.
 */
package com.torlelin.stae.compatibility;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;

public class Viewers {
  /**
   * Replacement for {@link org.eclipse.jface.viewers.StructuredViewer#getStructuredSelection()}.
   */
  public static IStructuredSelection getStructuredSelection(Viewer viewer) {
    // The cast throws ClassCastException for a viewer whose selection is not structured.
    return (IStructuredSelection) viewer.getSelection();
  }
}

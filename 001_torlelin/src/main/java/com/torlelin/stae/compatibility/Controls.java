/*
 * Re-lays out a single control by asking its shell to lay out just that control, with SWT
 * deferring the work.
 */
package com.torlelin.stae.compatibility;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class Controls {
  /**
   * Replacement for {@link Control#requestLayout()}.
   */
  public static void requestLayout(Control control) {
    control.getShell().layout(new Control[] {control}, SWT.DEFER);
  }
}

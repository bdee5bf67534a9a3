/*
 * Shows a confirmation sheet for deleting an application group and runs the delete from inside the
 * dialog. Pressing Delete shows a progress bar and starts the supplied operation. If the operation
 * fails, the dialog stays open, hides Delete and shows the error in red. If it succeeds, the
 * dialog closes with Delete's code. Cancel cancels any running future and closes, so execute
 * returns true only after a successful delete.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.cloud.v2.pojo.app.ApplicationGroup;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.compatibility.Controls;
import com.torlelin.stae.ui.UIExecutor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog used for indicating when an application is being deleted.
 * Shows an indeterminate progress bar, and provides an option to cancel the
 * operation.
 */
public class ApplicationDeleteDialog extends MessageDialog {

  /**
   * This is the index of Delete in the button label array. It is also the default button and the
   * return code for success.
   */
  private static final int DELETE_BUTTON = 0;

  private final ApplicationGroup group;
  private final Function<ApplicationGroup, CompletableFuture<?>> operation;
  private ProgressBar progressBar;
  private Label message;
  /**
   * This stays null until Delete is pressed, and Cancel checks it before cancelling.
   */
  private CompletableFuture<?> runningOperation;

  private ApplicationDeleteDialog(
      Shell parentShell,
      ApplicationGroup group,
      Function<ApplicationGroup, CompletableFuture<?>> operation) {
    super(
        parentShell,
        AppMessages.ApplicationDeleteDialog_title,
        null,
        NLS.bind(AppMessages.ApplicationDeleteDialog_message, group.getName()),
        MessageDialog.CONFIRM,
        new String[] {
          AppMessages.ApplicationDeleteDialog_button, IDialogConstants.CANCEL_LABEL
        },
        DELETE_BUTTON);
    // Show as a sheet attached to the parent shell
    setShellStyle(getShellStyle() | SWT.SHEET);
    this.group = group;
    this.operation = operation;
  }

  /** Executes the operation while showing the dialog. Returns whether completed successfully. */
  public static boolean execute(
      Shell parentShell,
      ApplicationGroup group,
      Function<ApplicationGroup, CompletableFuture<?>> operation) {
    ApplicationDeleteDialog dialog = new ApplicationDeleteDialog(parentShell, group, operation);
    int result = dialog.open();
    // MessageDialog returns the pressed button index. Cancel gives 1, and closing the window gives
    // another value, so only 0 counts as success.
    if (result == DELETE_BUTTON) {
      return true;
    } else {
      // Cancel button selected or dialog closed
      return false;
    }
  }

  @Override
  protected void buttonPressed(int buttonId) {
    if (buttonId == DELETE_BUTTON) {
      setProgressBarVisible(true);
      setMessageVisible(false);
      // Disabling Delete prevents a second press from starting the operation again while the first
      // is still running.
      getButton(DELETE_BUTTON).setEnabled(false);
      // The same executor both starts the operation and runs its completion handler, which updates
      // widgets.
      Executor executor = UIExecutor.forControl(getShell());
      executor.execute(
          () -> {
            runningOperation = operation.apply(group);
            runningOperation.whenCompleteAsync(
                (r, t) -> {
                  if (t != null) {
                    STPlugin.log("Unable to delete app", t);
                    setProgressBarVisible(false);
                    getButton(DELETE_BUTTON).setVisible(false);
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("Error deleting application");
                    // A failure that passes through a dependent stage arrives wrapped in a
                    // CompletionException, so the cause's message is shown. Example: a cause with
                    // the message "not found" produces "Error deleting application: not found". An
                    // unwrapped throwable shows only the generic text.
                    if (t instanceof CompletionException && t.getCause() != null) {
                      buffer.append(": ").append(t.getCause().getMessage());
                    }
                    message.setText(buffer.toString());
                    setMessageVisible(true);
                  } else {
                    // super.buttonPressed sets the return code to DELETE_BUTTON and closes the
                    // dialog, so open returns 0 in execute.
                    super.buttonPressed(buttonId);
                  }
                },
                executor);
          });
    } else {
      if (runningOperation != null) {
        runningOperation.cancel(true);
      }
      // This closes the dialog with the pressed button's index as its return code.
      super.buttonPressed(buttonId);
    }
  }

  private void setProgressBarVisible(boolean visible) {
    // Visibility is only set and a layout requested when it actually changes, so repeated calls do
    // nothing.
    if (visible != progressBar.getVisible()) {
      progressBar.setVisible(visible);
      Controls.requestLayout(progressBar);
    }
  }

  private void setMessageVisible(boolean visible) {
    if (visible != message.getVisible()) {
      message.setVisible(visible);
      Controls.requestLayout(message);
    }
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
    // Three equal columns hold a blank label, the bar and a blank label, which keeps the bar in
    // the middle third. The message label on the next row spans all three columns with an 8 pixel
    // top indent.
    composite.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(true).create());
    new Label(composite, SWT.NONE);
    progressBar = new ProgressBar(composite, SWT.INDETERMINATE | SWT.SMOOTH);
    progressBar.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
    progressBar.setVisible(false);
    new Label(composite, SWT.NONE);
    message = new Label(composite, SWT.WRAP);
    message.setLayoutData(
        GridDataFactory.fillDefaults().span(3, 1).grab(true, true).indent(0, 8).create());
    message.setVisible(false);
    message.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
    return composite;
  }
}

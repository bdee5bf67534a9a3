/*
 * Command handler that opens the support data wizard in a wizard dialog over the active workbench
 * window. getActiveWorkbenchWindowChecked throws ExecutionException when no window is active.
 */
package com.torlelin.stae.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class CollectSupportDataHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		new WizardDialog(HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell(), new CollectSupportDataWizard()).open();
		return null;
	}
}

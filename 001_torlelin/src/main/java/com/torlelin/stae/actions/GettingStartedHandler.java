/*
 * Command handler that opens GettingStartedDialog on the active workbench window's shell. It
 * throws ExecutionException when there is no active window.
 */
package com.torlelin.stae.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class GettingStartedHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		new GettingStartedDialog(HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell()).open();
		return null;
	}
}

/*
 * Command handler that opens the cloud login dialog over the active workbench window's shell and
 * returns null as the command result.
 */
package com.torlelin.stae.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class CloudConnectHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The checked variant throws ExecutionException when there is no active window.
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		new CloudLoginDialog(window.getShell()).open();
		return null;
	}

}

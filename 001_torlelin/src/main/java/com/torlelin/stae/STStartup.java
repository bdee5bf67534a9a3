package com.torlelin.stae;

import org.eclipse.ui.IStartup;

/**
 * Loading this class when the workbench starts activates the plug-in, whose start opens the
 * Repository view.
 */
public class STStartup implements IStartup {

	@Override
	public void earlyStartup() {
	}
}

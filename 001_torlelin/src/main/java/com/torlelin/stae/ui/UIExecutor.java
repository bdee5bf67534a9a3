/*
 * Runs tasks asynchronously on an SWT display thread, with variants that silently drop a task
 * whose target widget is gone by the time it runs.
 */
package com.torlelin.stae.ui;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public abstract class UIExecutor implements Executor {

	private static class DisplayExecutor extends UIExecutor {

		private final Display display;

		DisplayExecutor(Display display) {
			this.display = Objects.requireNonNull(display);
		}

		@Override
		public void execute(Runnable command) {
			// Commands submitted after the display is disposed are dropped instead of passed to
			// asyncExec.
			if (display.isDisposed()) {
				return;
			}
			display.asyncExec(command);
		}

	}

	private static UIExecutor instance;

	public static synchronized UIExecutor getInstance() {
		if (instance == null) {
			instance = new DisplayExecutor(PlatformUI.getWorkbench().getDisplay());
		}
		return instance;
	}

	public Executor guarded(Widget control) {
		return guarded(() -> control);
	}

	public Executor guarded(Viewer viewer) {
		return guarded(() -> viewer.getControl());
	}

	public Executor guarded(Supplier<Widget> controlSupplier) {
		// The supplier is evaluated on the UI thread when the task runs, so a viewer's current
		// control is checked then, not when the task is wrapped.
		return runnable -> execute(() -> {
			Widget control = controlSupplier.get();
			if (control != null && !control.isDisposed()) {
				runnable.run();
			}
		});
	}

	public static Executor forControl(Widget control) {
		// Uses the widget's own display rather than the shared workbench instance.
		return new DisplayExecutor(control.getDisplay()).guarded(control);
	}

}

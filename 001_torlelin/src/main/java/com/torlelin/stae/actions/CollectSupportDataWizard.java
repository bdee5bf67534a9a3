/*
 * Builds a support archive in a wizard. On finish it runs a cancellable background operation that
 * connects to the cloud, streams the collected support files into the job's destination zip, and
 * then may add a nested zip of a workspace project, an application file, a version.txt and the
 * platform error log. Progress comes from fixed work units that are summed before any work starts.
 * On failure or cancellation the job's deleteIncomplete is called. On success the archive is
 * linked into a hidden workspace project and shown through the system-explorer command, if that
 * command is defined. addPages must run before performFinish, because performFinish reads the job
 * from the page.
 */
package com.torlelin.stae.actions;

import com.torlelin.cloud.v2.Cloud;
import com.torlelin.cloud.v2.CloudException;
import com.torlelin.cloud.v2.ProgressMonitor;
import com.torlelin.cloud.v2.SupportData;
import com.torlelin.cloud.v2.util.NoCloseOutputStream;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.internal.ProgressMonitorAdapter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.CommandException;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * @see CollectSupportDataPage
 */
public class CollectSupportDataWizard extends Wizard {

	/**
	 * Set in addPages; performFinish reads its job, so it is null until the pages are added.
	 */
	private CollectSupportDataPage page;

	/**
	 * Serves both as the hidden workspace project's name and as the folder name under the plugin
	 * state location where that project lives.
	 */
	private static final String SUPPORT_PROJECT = ".com.torlelin.stae.support";

	/**
	 * Work units for connecting to the cloud.
	 */
	private static final int WORK_CONNECT = 1;

	/**
	 * Work units for preparing data collection.
	 */
	private static final int WORK_PREPARE = 10;

	/**
	 * Work units for downloading data from the cloud.
	 */
	private static final int WORK_DOWNLOAD = 20;

	/**
	 * Work units for attaching the project.
	 */
	private static final int WORK_ATTACH_PROJECT = 2;

	/**
	 * Work units for attaching the application.
	 */
	private static final int WORK_ATTACH_APPLICATION = 2;

	/**
	 * Work units for attaching the environment.
	 */
	private static final int WORK_ENVIRONMENT = 1;

	/**
	 * Buffer size for copying project files into the archive.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Enabling the progress monitor lets getContainer().run in performFinish show progress and a
	 * cancel control inside the dialog.
	 */
	public CollectSupportDataWizard() {
		setWindowTitle(Messages.CollectSupportDataWizard_title);
		setNeedsProgressMonitor(true);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The support data page needs no back step, we override the method to return
	 * false.
	 */
	@Override
	public boolean needsPreviousAndNextButtons() {
		return false;
	}

	@Override
	public void addPages() {
		addPage(page = new CollectSupportDataPage());
	}

	@Override
	public boolean performFinish() {
		// The job is fetched once on the UI thread, before the operation forks, so the background
		// code and the cleanup below use the same job.
		CollectSupportDataJob job = page.getJob();
		try {
			// The first true runs the operation in a separate thread; the second allows the user
			// to cancel it.
			getContainer().run(true, true, monitor -> {
				try {
					performOperation(SubMonitor.convert(monitor), job);
				} catch (CloudException | IOException e) {
					// A cloud or I/O failure that happens after the user cancelled is reported as
					// a cancellation, not as an error.
					if (monitor.isCanceled()) {
						throw new InterruptedException();
					}

					throw new InvocationTargetException(e);
				}
			});
		} catch (InvocationTargetException e) {
			job.deleteIncomplete();

			// Cancellation that arrives wrapped in either exception type still closes the wizard
			// without showing an error dialog.
			if (e.getCause() instanceof OperationCanceledException
					|| e.getCause() instanceof CancellationException) {
				return true;
			}

			STPlugin.log("Error collecting support data", e); //$NON-NLS-1$
			showError(e);

			// Returning false keeps the wizard open after the error dialog.
			return false;
		} catch (InterruptedException e) {
			job.deleteIncomplete();

			return true;
		}

		// The archive is already complete, so a failure to reveal it is only logged and finishing
		// still succeeds.
		try {
			showInSystemExplorer(job.destination);
		} catch (CoreException | CommandException e) {
			STPlugin.log("Error showing the genrated file in system explorer", e); //$NON-NLS-1$
		}

		return true;
	}

	/**
	 * Creates the hidden project under the plugin state location if it does not exist and opens it
	 * if it is closed. It then links support_data.zip to the destination with REPLACE, so each run
	 * points the same link at the newest archive.
	 */
	private IFile createWorkspaceLink(File destination) throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(SUPPORT_PROJECT);
		if (!project.isAccessible()) {
			if (!project.exists()) {
				IProjectDescription description = project.getWorkspace()
						.newProjectDescription(project.getName());
				description.setLocation(STPlugin.getDefault().getStateLocation()
						.append(SUPPORT_PROJECT));
				project.create(description, IResource.HIDDEN, null);
			}

			if (!project.isOpen()) {
				project.open(null);
			}
		}

		IFile file = project.getFile("support_data.zip");
		file.createLink(destination.toURI(), IResource.REPLACE, null);

		return file;
	}

	/**
	 * Returns quietly when the show-in-system-explorer command is not defined. Otherwise it runs
	 * the command with the linked file as the only selected element.
	 */
	private void showInSystemExplorer(File destination)
			throws CoreException, CommandException {
		IFile file = createWorkspaceLink(destination);

		ICommandService commandService = PlatformUI.getWorkbench()
				.getService(ICommandService.class);

		Command cmd = commandService.getCommand("org.eclipse.ui.showIn.systemExplorer"); //$NON-NLS-1$
		if (!cmd.isDefined()) {
			return;
		}

		IHandlerService handlerService = PlatformUI.getWorkbench()
				.getService(IHandlerService.class);
		// The snapshot supplies the current workbench variables; the selection added next replaces
		// whatever the user has selected.
		IEvaluationContext context = new EvaluationContext(
				handlerService.createContextSnapshot(false),
				IEvaluationContext.UNDEFINED_VARIABLE);
		context.addVariable("selection", new StructuredSelection(file)); //$NON-NLS-1$

		handlerService.executeCommandInContext(new ParameterizedCommand(cmd, null), null, context);
	}

	/**
	 * @throws InterruptedException             if the user cancels the operation.
	 * @throws InvocationTargetException        if collecting the support data
	 *                                          fails.
	 * @throws IOException                      if writing data to disk fails.
	 * @throws OperationCanceledException       if the collect operation is
	 *                                          cancelled.
	 */
	private void performOperation(SubMonitor monitor, CollectSupportDataJob job)
			throws InterruptedException, InvocationTargetException, IOException {
		// progress reporting

		int totalWork = WORK_CONNECT + WORK_PREPARE + WORK_DOWNLOAD + WORK_ENVIRONMENT;
		// The base total is 1+10+20+1 = 32 units; with both a project and an application set it is
		// 36. Units are added when these fields are non-null, even if the item is later skipped
		// because it is inaccessible or missing.
		if (job.attachProject != null) {
			totalWork += WORK_ATTACH_PROJECT;
		}
		if (job.attachApplication != null) {
			totalWork += WORK_ATTACH_APPLICATION;
		}
		monitor.beginTask(Messages.CollectSupportDataWizard_task, totalWork);

		// connect

		monitor.subTask(Messages.CollectSupportDataWizard_subTask_Connect);
		Cloud cloud;
		try {
			// Waits at most 10 seconds. Both a timeout and an execution failure end the operation
			// as an error, and an ExecutionException is unwrapped to its cause when it has one.
			cloud = CloudProvider.getInstance().connect()
					.get(10, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			throw new InvocationTargetException(e);
		} catch (ExecutionException e) {
			throw new InvocationTargetException(e.getCause() != null ? e.getCause() : e);
		}
		monitor.worked(WORK_CONNECT);

		// download

		monitor.subTask(Messages.CollectSupportDataWizard_subTask_Prepare);
		// Closing the resources in reverse order finishes the zip before the file is closed. Any
		// exception leaves a partial file behind, which performFinish handles.
		try (OutputStream outputStream = new FileOutputStream(job.destination);
				BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputStream);
				ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutput);) {
			// For each file the cloud produces, a new zip entry is opened and the zip stream is
			// handed back wrapped in NoCloseOutputStream.
			cloud.supportData().collect(job.logsMode, job.device,
					fileName -> {
						zipOutputStream.putNextEntry(new ZipEntry(fileName));
						return new NoCloseOutputStream(zipOutputStream);
					},
					new ProgressMonitorAdapter(monitor) {
						@Override
						public ProgressMonitor subTask(Task task) {
							// Cancellation is checked at every subtask. When the DOWNLOADING task
							// starts, the preparation units are credited and the download gets a
							// 20-unit child monitor whose labels are suppressed, so the Download
							// subtask text stays visible.
							abortIfCanceled(monitor);
							if (task == SupportData.Task.DOWNLOADING) {
								monitor.worked(WORK_PREPARE);
								monitor.subTask(Messages.CollectSupportDataWizard_subTask_Download);

								return new ProgressMonitorAdapter(monitor.newChild(WORK_DOWNLOAD, SubMonitor.SUPPRESS_ALL_LABELS));
							}

							return super.subTask(task);
						}
					});

			// the download's child monitor, if one was made, has already taken its share
			monitor.setWorkRemaining(totalWork - WORK_CONNECT - WORK_PREPARE - WORK_DOWNLOAD);

			// project

			if (job.attachProject != null && job.attachProject.isAccessible()) {
				abortIfCanceled(monitor);
				monitor.subTask(Messages.CollectSupportDataWizard_subTask_attachProject);
				// The project is exported to a temp file first and then copied in as one nested
				// entry. Because of this order, a failed export adds no entry: it is logged and
				// collection continues. The temp file is always deleted, and a failed delete is
				// ignored.
				Path temp = Files.createTempFile("project", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					exportProject(temp, job.attachProject);

					// the exported project is stored as a nested archive

					zipOutputStream
							.putNextEntry(new ZipEntry("project_" + job.attachProject.getName() + ".zip")); //$NON-NLS-1$ //$NON-NLS-2$

					Files.copy(temp, zipOutputStream);
				} catch (CoreException e) {
					STPlugin.log("Error attaching \"" + job.attachProject + "\" project", e); //$NON-NLS-1$ //$NON-NLS-2$
				} finally {
					try {
						Files.delete(temp);
					} catch (IOException e) {
						// ignore
					}
				}

				// Credited even when the export failed, so the progress total still balances.
				monitor.worked(WORK_ATTACH_PROJECT);
			}

			// application

			if (job.attachApplication != null && job.attachApplication.exists()) {
				abortIfCanceled(monitor);
				monitor.subTask(Messages.CollectSupportDataWizard_subTask_attachApplication);

				// A lastModified value of 0 means the time is unknown or could not be read, so the
				// entry time is set only when it is positive.
				ZipEntry zipEntry = new ZipEntry(
						"applicatoin_" + job.attachApplication.getName()); //$NON-NLS-1$
				long lastModified = job.attachApplication.lastModified();
				if (lastModified > 0) {
					zipEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
				}

				zipOutputStream.putNextEntry(zipEntry);
				Files.copy(job.attachApplication.toPath(), zipOutputStream);

				monitor.worked(WORK_ATTACH_APPLICATION);
			}

			// version and error log

			monitor.subTask(Messages.CollectSupportDataWizard_subTask_attachEnvironment);

			// The text is built in memory. Closing the BufferedWriter flushes it into the
			// StringWriter before toString is read below.
			StringWriter stringWriter = new StringWriter();
			try (BufferedWriter writer = new BufferedWriter(stringWriter)) {
				writer.write("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				writer.newLine();
				writer.write("Version: " + STPlugin.getDefault().getBundle().getVersion()); //$NON-NLS-1$
				writer.newLine();
				writer.write("Build: " + STPlugin.getBuildId()); //$NON-NLS-1$
				writer.newLine();

				IProduct product = Platform.getProduct();
				if (product != null) {
					// The product name is appended and the list is then reversed, so the name
					// comes first: loaded [a, b] becomes "Name / b / a". This needs loadMappings
					// to return a mutable list.
					List<String> mappings = CollectSupportDataEclipse.loadMappings(product.getDefiningBundle());
					mappings.add(product.getName());
					Collections.reverse(mappings);

					writer.write("Eclipse: " + mappings.stream().collect(Collectors.joining(" / "))); //$NON-NLS-1$ //$NON-NLS-2$
					writer.newLine();
				}
			}

			zipOutputStream.putNextEntry(new ZipEntry("version.txt")); //$NON-NLS-1$
			zipOutputStream.write(stringWriter.toString().getBytes(StandardCharsets.UTF_8));

			// The error log is optional; when the file does not exist, no entry is written.
			File log = new File(Platform.getLogFileLocation().toOSString());
			if (log.exists()) {
				ZipEntry zipEntry = new ZipEntry("errorlog.txt"); //$NON-NLS-1$
				long lastModified = log.lastModified();
				if (lastModified > 0) {
					zipEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
				}

				zipOutputStream.putNextEntry(zipEntry);
				Files.copy(log.toPath(), zipOutputStream);
			}

			monitor.worked(WORK_ENVIRONMENT);
		}
	}

	/**
	 * Exports a project into the given <code>destination</code>.
	 */
	private void exportProject(Path destination, IProject project)
			throws IOException, CoreException {
		// The refresh makes files changed outside the workspace readable by getContents during the
		// visit.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);

		try (OutputStream output = Files.newOutputStream(destination);
				ZipOutputStream zipStream = new ZipOutputStream(output)) {
			// One buffer is enough because the visitor runs files one at a time on this thread.
			byte[] buf = new byte[BUFFER_SIZE]; // reused for every file
			// A file is written as an entry and returns false, since it has no children to visit;
			// containers return true so the visit descends into them.
			project.accept(resource -> {
				if (resource.getType() == IResource.FILE) {
					try (InputStream input = ((IFile) resource).getContents()) {
						// The project segment is dropped, so /proj/src/A.java is stored as
						// src/A.java.
						ZipEntry zipEntry = new ZipEntry(resource.getFullPath().removeFirstSegments(1).toString());
						zipEntry.setLastModifiedTime(FileTime.fromMillis(resource.getLocalTimeStamp()));

						zipStream.putNextEntry(zipEntry);

						int n;
						// read returns -1 at the end of the stream, which ends the loop.
						while ((n = input.read(buf)) > 0) {
							zipStream.write(buf, 0, n);
						}

						return false;
					} catch (IOException e) {
						// The visitor may only throw CoreException, so an I/O failure is wrapped.
						// This stops the visit, and the caller logs it.
						throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.ui", //$NON-NLS-1$
								"Error archiving " + resource.getFullPath(), e)); //$NON-NLS-1$
					}
				}

				return true;
			});
		}
	}

	/**
	 * Throws an unchecked exception, so it can abort the operation from inside callbacks whose
	 * signatures allow no checked exceptions.
	 */
	private static void abortIfCanceled(IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	/**
	 * A CoreException that carries a status is shown with ErrorDialog, which includes the status
	 * details; any other cause gets only a generic message.
	 */
	private void showError(InvocationTargetException e) {
		if (e.getCause() instanceof CoreException) {
			IStatus status = ((CoreException) e.getCause()).getStatus();
			if (status != null) {
				ErrorDialog.openError(getShell(), getWindowTitle(),
						Messages.CollectSupportDataWizard_errorTitle, status);
				return;
			}
		}

		MessageDialog.openError(getShell(), getWindowTitle(),
				Messages.CollectSupportDataWizard_unknownErrorTitle);
	}
}

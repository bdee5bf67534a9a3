/*
 * Command handler that runs the selected recorded commands from a TestEditor on a cloud device. It
 * checks the cloud URL and access key, reads the test file, selection and withCapabilities
 * parameters, and translates the selected commands into code. SnippetGenerator turns that code
 * into a class, which Launcher then starts. Missing cloud settings, a missing active device and
 * failures during generation or launch show warning boxes; a wrong editor or a missing test file
 * ends silently, and every path that returns yields null.
 */
package com.torlelin.stae.internal.launching;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.cloud.v2.recorder.translate.CodeContext;
import com.torlelin.cloud.v2.recorder.translate.TranslationManager;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.editors.TestEditor;
import com.torlelin.stae.internal.launching.SnippetGenerator.Context;
import com.torlelin.stae.launching.LaunchingPlugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.compiler.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;

public class RunRecorderLineHandler extends AbstractHandler {

	private static final Object NULL_RESULT = null;
	/**
	 * Read once at class load from the platform debug options; parseBoolean gives false when the
	 * option is absent.
	 */
	private static final boolean DEBUG = Boolean.parseBoolean(Platform.getDebugOption("com.torlelin.stae.launching/debug/runLine"));	 //$NON-NLS-1$
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditorChecked(event);
		if (!(editor instanceof TestEditor)) {
			return NULL_RESULT;
		}
		
		CloudProvider cloudProvider = CloudProvider.getInstance();
		String url = cloudProvider.getUrl();
		String accessKey = cloudProvider.getAccessKey();
		// Both the URL and the access key must be non-empty before any event parameter is read.
		if (url == null || url.isEmpty() || accessKey == null || accessKey.isEmpty()) {
			return showWarning(HandlerUtil.getActiveShellChecked(event),Messages.RunSelectedLine_cloudNotConfigured);
		}
		
		TestDevelopmentFile testDevelopmentFile = (TestDevelopmentFile) event.getParameters().get("testDevelopmentFile"); //$NON-NLS-1$

		if (testDevelopmentFile == null) {
			return NULL_RESULT;
		}

		Object selectionParameter = event.getParameters().get("selection");
		// Only the first element's type is checked; the unchecked cast below relies on the
		// remaining elements matching.
		if (!(selectionParameter instanceof List) || ((List<?>) selectionParameter).isEmpty() || (((List<?>) selectionParameter).get(0) instanceof RecordedCommand == false)) {
			LaunchingPlugin.statusDialog(Messages.RunSelectedLine_errorTitle,
					new Status(IStatus.WARNING, "com.torlelin.stae.launching", "No commands selected"));
			return NULL_RESULT;
		}

		@SuppressWarnings("unchecked")
		List<RecordedCommand> selection = (List<RecordedCommand>) selectionParameter;

		// Assumes a file editor input; the project of the edited file supplies the Java project
		// for generation and launch.
		IJavaProject javaProject = JavaCore.create(((IFileEditorInput) editor.getEditorInput()).getFile().getProject());
		SnippetGenerator generator = SnippetGenerator.create(javaProject);

		StringBuilder code = new StringBuilder();

		// String.valueOf turns a missing parameter into "null", which parses as false, so
		// capabilities default to off.
		boolean withCapabilities = Boolean.valueOf(String.valueOf(event.getParameters().get("withCapabilities")));	 //$NON-NLS-1$

		// Without capabilities, only "dontGoHomeOnQuit"="true" is passed; that map has no
		// deviceQuery, so the active-device branch below is always taken.
		Map<String, String> capabilities = withCapabilities ? testDevelopmentFile.getTestCapabilities() : Collections.singletonMap("dontGoHomeOnQuit","true"); 

		code.append(TranslationManager.getTranslator(CodeContext.getTestRun()).translateCommandList(capabilities, selection, testDevelopmentFile.getDeviceOs())).append(Util.LINE_SEPARATOR);

		if(DEBUG) {
			System.out.println(new StringBuilder("=== BEGIN ===\n").append(code).append("=== END ===").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		try {
			// A deviceQuery from the capabilities takes precedence and leaves uid empty; otherwise
			// the active device of the editor's page supplies both name and uid.
			String deviceQuery = capabilities.get("deviceQuery");
			String uid = "";
			if (deviceQuery == null) {
				IWorkbenchPage page = editor.getSite().getPage();
				Device device = STPlugin.getActiveDevice(page);
				if (device == null) {
					return showWarning(HandlerUtil.getActiveShellChecked(event), Messages.RunSelectedLine_noActiveDevice);
				}
				deviceQuery = device.getName();
				uid = device.getUid();
			}	
			
			// The cloud settings are read again here, and the device OS name comes from the test
			// file.
			Context context = new Context(cloudProvider.getUrl(),cloudProvider.getAccessKey(),testDevelopmentFile.getDeviceOs().name(),uid);

			// The generated class name becomes LineRunner's argument via runLine, and deviceQuery
			// fills the console label and job name.
			String className = generator.generate(context,null, code.toString());
			
			Launcher.runLine(javaProject,"",className,deviceQuery);
			
		} catch (CompilationProblemException e) {
			// The problems are listed one per line after a fixed header; other exceptions show
			// their message, or "Unknown Error" when it is null.
			StringBuilder message = new StringBuilder();
			message.append("The following problems were encountered during compilation:\n");
			for (String problem : e.problems) {
				message.append("\n").append(problem);
			}
			showWarning(HandlerUtil.getActiveShellChecked(event),message.toString());
		} catch (Exception e) {
			showWarning(HandlerUtil.getActiveShellChecked(event), e.getMessage());
		}

		return NULL_RESULT;
	}
	
	/**
	 * Blocks until the user closes the application-modal box, then returns null so callers can
	 * return its result directly.
	 */
	private Object showWarning(Shell shell,String message) {
		MessageBox messageBox = new MessageBox(shell,SWT.OK | SWT.ICON_WARNING | SWT.APPLICATION_MODAL);
		messageBox.setText(Messages.RunSelectedLine_errorTitle);
		messageBox.setMessage(message != null ? message : "Unknown Error");
		messageBox.open();
		return NULL_RESULT;
	}
}

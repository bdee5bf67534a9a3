/*
 * Runs the Java statements under the current editor selection as a generated snippet on a device.
 * execute commits unsaved edits and gets the shared AST. findStatements maps the text selection to
 * expression statements, asserts or local variable declarations. findMethod then finds the method
 * enclosing them. A device is taken from a debug option or the active page, and the cloud URL and
 * access key must both be set. The statements are wrapped in the declaring type's run-line
 * template, then generated and launched. Every failure ends in a warning, a problem dialog or a
 * status dialog, and every path returns null.
 */
package com.torlelin.stae.internal.launching;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.ide.cloud.CloudProvider;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.launching.LaunchingPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.internal.compiler.util.Util;
import org.eclipse.jdt.internal.corext.dom.Selection;
import org.eclipse.jdt.internal.corext.dom.SelectionAnalyzer;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.ui.SharedASTProvider;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

public class RunSelectedLineHandler extends AbstractHandler {

	/**
	 * Boolean.parseBoolean yields false for a null option, so debug output is off unless the
	 * option is set to "true".
	 */
	private static final boolean DEBUG = Boolean.parseBoolean(Platform.getDebugOption("com.torlelin.stae.launching/debug/runLine"));
	/**
	 * When set to a non-empty value, it replaces the active-device lookup with an Android device
	 * that has this uid.
	 */
	private static final String DEBUG_DEVICE_UID = Platform.getDebugOption("com.torlelin.stae.launching/debug/runLine/device");

	/**
	 * Returned from every exit of execute, including the warning and dialog helpers.
	 */
	private static final Object NULL_RESULT = null;

	/**
	 * Divider framing the generated code in logged compilation errors.
	 */
	private static final String LINE = "====================\n";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditorChecked(event);
		if (!(editor instanceof ITextEditor)) {
			return NULL_RESULT;
		}

		ITextEditor textEditor = (ITextEditor) editor;
		IJavaElement inputElement = EditorUtility.getEditorInputJavaElement(editor, false);
		if (!(inputElement instanceof ITypeRoot) || !inputElement.exists()) {
			return NULL_RESULT;
		}

		ITypeRoot typeRoot = (ITypeRoot) inputElement;
		try {
			// Only compilation units can commit; a failed commit shows its status and aborts
			// before any AST work.
			if (typeRoot.hasUnsavedChanges() && typeRoot instanceof ICompilationUnit) {
				((ICompilationUnit) typeRoot).commitWorkingCopy(false, null);
			}
		} catch (CoreException e) {
			LaunchingPlugin.statusDialog(Messages.RunSelectedLine_errorTitle, e.getStatus());
			return NULL_RESULT;
		}

		// WAIT_YES blocks until the shared AST is ready; null means no AST could be had, and the
		// command quietly does nothing.
		CompilationUnit root = SharedASTProvider.getAST(typeRoot, SharedASTProvider.WAIT_YES, null);
		if (root == null) {
			return NULL_RESULT;
		}

		ISelection selection = textEditor.getSelectionProvider().getSelection();
		if (!(selection instanceof ITextSelection)) {
			return NULL_RESULT;
		}

		ITextSelection ts = (ITextSelection) selection;
		// An empty list means the selection touches no supported statement, which is reported to
		// the user as an invalid expression.
		List<Statement> statements = findStatements(root, ts);
		if (statements.isEmpty()) {
			return showWarning(HandlerUtil.getActiveShellChecked(event), Messages.RunSelectedLine_invalidExpression);
		}

		IMethod method = findMethod(statements);
		if (method == null) {
			return showWarning(HandlerUtil.getActiveShellChecked(event), Messages.RunSelectedLine_invalidExpression);
		}

		IType declaringType = method.getDeclaringType();
		if (declaringType == null) {
			return showWarning(HandlerUtil.getActiveShellChecked(event), Messages.RunSelectedLine_invalidExpression);
		}

		Device device;
		// The debug device skips STPlugin entirely, so it works even with no active device on the
		// page.
		if (DEBUG_DEVICE_UID != null && !DEBUG_DEVICE_UID.isEmpty()) {
			device = new Device();
			device.setUid(DEBUG_DEVICE_UID);
			device.setOs(Device.OS.ANDROID);
		} else {
			IWorkbenchPage page = editor.getSite().getPage();
			device = STPlugin.getActiveDevice(page);
			if (device == null) {
				return showWarning(HandlerUtil.getActiveShellChecked(event), Messages.RunSelectedLine_noActiveDevice);
			}
		}

		CloudProvider cloudProvider = CloudProvider.getInstance();
		String url = cloudProvider.getUrl();
		String accessKey = cloudProvider.getAccessKey();
		// Both the URL and the access key must be non-empty before anything is generated.
		if (url == null || url.isEmpty() || accessKey == null || accessKey.isEmpty()) {
			return showWarning(HandlerUtil.getActiveShellChecked(event), Messages.RunSelectedLine_cloudNotConfigured);
		}

		SnippetGenerator generator = SnippetGenerator.create(typeRoot.getJavaProject());
		Template template;
		try {
			template = Template.getRunLineTemplate(typeRoot.getJavaProject().getProject(), declaringType);
		} catch (CoreException e) {
			LaunchingPlugin.statusDialog(Messages.RunSelectedLine_errorTitle, e.getStatus());
			return NULL_RESULT;
		}

		// For example, two selected statements give template.begin, the first statement, a
		// separator, the second statement, a separator, then template.end; static imports are
		// resolved in each printed statement.
		StringBuilder code = new StringBuilder();
		code.append(template.begin);
		StatementPrinter printer = new StatementPrinter();
		for (Statement statement : statements) {
			code.append(printer.resolveStaticImports(statement)).append(Util.LINE_SEPARATOR);
		}
		code.append(template.end);

		if (DEBUG) {
			System.out.println("=== BEGIN ===\n" + code + "=== END ===");
		}

		// A CoreException shows its status, and a CompilationProblemException opens the problem
		// list. Any other exception is logged with the code and ends in a generic error.
		try {
			SnippetGenerator.Context context = new SnippetGenerator.Context(url, accessKey, device.getOs().name(), device.getUid());
			String snippetClassName = generator.generate(context, declaringType, code.toString());
			Launcher.runLine(inputElement.getJavaProject(), declaringType.getElementName(), snippetClassName, device.getName());
		} catch (CoreException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			LaunchingPlugin.statusDialog(Messages.RunSelectedLine_errorTitle, e.getStatus());
			return NULL_RESULT;
		} catch (CompilationProblemException e) {
			if (e.isInternal) {
				// Problems "a" and "b" are logged as "ERROR: a\nERROR: b", followed by the code
				// between two dividers.
				LaunchingPlugin.log(new CompilationProblemStatus("Internal compilation error", //$NON-NLS-1$
						e.problems//
								.stream()//
								.map(s -> "ERROR: " + s) //$NON-NLS-1$
								.collect(Collectors.joining("\n"))
						+ "\n" + LINE + code + LINE)); //$NON-NLS-1$
			}
			return showCompilationProblemDialog(HandlerUtil.getActiveShellChecked(event), e.problems);
		} catch (Exception e) {
			LaunchingPlugin.log(new CompilationProblemStatus("Internal compilation error", //$NON-NLS-1$
					LINE + code + LINE, e));
			LaunchingPlugin.statusDialog(Messages.RunSelectedLine_errorTitle, new Status(Status.ERROR, "com.torlelin.stae.launching", Messages.RunSelectedLine_UnexpectedCompilationError));
		}

		return NULL_RESULT;
	}

	/**
	 * Each statement's ancestors are climbed to the nearest MethodDeclaration. The first one whose
	 * binding maps to an IMethod wins, and null means none did.
	 */
	private IMethod findMethod(List<Statement> statements) {
		for (Statement statement : statements) {
			ASTNode node = statement;
			while (node != null) {
				if (node instanceof MethodDeclaration) {
					IMethodBinding binding = ((MethodDeclaration) node).resolveBinding();
					if (binding != null) {
						IJavaElement element = binding.getJavaElement();
						if (element != null && element.getElementType() == IJavaElement.METHOD) {
							return (IMethod) element;
						}
					}
					// Climbing stops at the first method declaration even when it can't be
					// resolved, so outer methods are never tried for that statement.
					break;
				}
				node = node.getParent();
			}
		}
		return null;
	}

	/**
	 * Application-modal warning whose return value lets callers write "return showWarning(...)".
	 */
	private Object showWarning(Shell shell, String message) {
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.APPLICATION_MODAL);
		messageBox.setText(Messages.RunSelectedLine_errorTitle);
		messageBox.setMessage(message);
		messageBox.open();

		return NULL_RESULT;
	}

	private Object showCompilationProblemDialog(Shell shell, List<String> problems) {
		CompilationProblemDialog dialog = new CompilationProblemDialog(shell, problems);
		dialog.open();

		return NULL_RESULT;
	}

	/**
	 * The selection is matched against the AST in one of two ways. If whole nodes lie inside it,
	 * their enclosing statements are used. Otherwise the deepest node covering the selection is
	 * used, for example when there is only a caret.
	 */
	private List<Statement> findStatements(CompilationUnit root, ITextSelection ts) {
		Selection selection = Selection.createFromStartLength(ts.getOffset(), ts.getLength());
		SelectionAnalyzer selectionAnalyzer = new SelectionAnalyzer(selection, true);
		root.accept(selectionAnalyzer);

		// For each selected node, ancestors are climbed, adding every supported statement until
		// the first unsupported one. The LinkedHashSet drops statements reached from several nodes
		// and keeps first-seen order.
		if (selectionAnalyzer.hasSelectedNodes()) {
			Set<Statement> result = new LinkedHashSet<Statement>();
			for (ASTNode node : selectionAnalyzer.getSelectedNodes()) {
				while (node != null) {
					if (node instanceof Statement) {
						Statement statement = (Statement) node;
						if (isSupported(statement)) {
							result.add(statement);
						} else {
							break;
						}
					}
					node = node.getParent();
				}
			}
			return new ArrayList<Statement>(result);
		}

		// Only the nearest enclosing statement counts here: it yields a one-element list if
		// supported, and an empty list otherwise.
		ASTNode node = selectionAnalyzer.getLastCoveringNode();
		while (node != null) {
			if (node instanceof Statement) {
				Statement statement = (Statement) node;
				if (isSupported(statement)) {
					return Collections.singletonList(statement);
				} else {
					break;
				}
			}
			node = node.getParent();
		}

		// Also reached when the covering node has no enclosing statement at all, such as a field
		// or import.
		return Collections.emptyList();
	}

	/**
	 * Only these three statement kinds can run as a line; blocks, control flow and return
	 * statements are rejected.
	 */
	private boolean isSupported(Statement statement) {
		if (statement instanceof ExpressionStatement || statement instanceof AssertStatement || statement instanceof VariableDeclarationStatement) {
			return true;
		}
		return false;
	}

}

/*
 * Lets the JDT Java editor accept drops of code snippets carried by JavaCodeTransfer.
 * installIntoActiveEditors finds open compilation unit editors, and install appends that transfer
 * to each text widget's existing drop target and registers a listener bound to that editor and
 * widget. On drop, the snippet is inserted into the widget. In a compilation unit whose snippet
 * lists imports, the imports are then written through an import rewrite, and both steps form one
 * undoable change.
 */
package com.torlelin.stae.internal.java;

import com.torlelin.stae.STPlugin;
import com.torlelin.stae.UIStatusConstants;
import com.torlelin.stae.internal.java.JavaCodeTransfer.Data;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.internal.core.manipulation.StubUtility;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.texteditor.ITextEditor;

@SuppressWarnings("restriction")
public class JavaCodeDropListener extends DropTargetAdapter {
    /**
     * Platform.getDebugOption returns null when the option is unset, and
     * Boolean.parseBoolean(null) is false, so tracing is off by default.
     */
    private static final boolean DEBUG = Boolean.parseBoolean(Platform.getDebugOption("com.torlelin.stae.ui/debug/javaDrop"));

    private final ITextEditor editor;
    private final StyledText styledText;

    public JavaCodeDropListener(ITextEditor editor, StyledText styledText) {
        this.editor = editor;
        this.styledText = styledText;
    }

    @Override
    public void dragOver(DropTargetEvent event) {
        TransferData[] dataTypes = event.dataTypes;
        for (TransferData data : dataTypes) {
            if (JavaCodeTransfer.getInstance().isSupportedType(data)) {
                event.detail = DND.DROP_COPY;
                event.feedback |= DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
                break;
            }
        }
    }

    @Override
    public void drop(DropTargetEvent event) {
        // event.data holds a Data only when JavaCodeTransfer converted the drop, so drops in other
        // formats pass through untouched.
        if (event.data instanceof Data) {
            Data data = (Data)event.data;

            ITypeRoot editorInputTypeRoot = JavaUI.getEditorInputTypeRoot(editor.getEditorInput());
            // Imports can only be rewritten in a compilation unit, so a class file, or a snippet
            // without imports, gets a plain insert.
            if (editorInputTypeRoot instanceof ICompilationUnit && data.hasImports()) {
                IRewriteTarget target = editor.getAdapter(IRewriteTarget.class);
                // The compound change makes the insert and the import edit undo as one step;
                // ending it in finally keeps the pair balanced even when addImports throws.
                if (target != null)
                    target.beginCompoundChange();
                try {
                    doDrop(data);
                    addImports((ICompilationUnit)editorInputTypeRoot, data);
                } catch (CoreException e) {
                    STPlugin.log(e);
                } finally {
                    if (target != null)
                        target.endCompoundChange();
                }
            }
            else {
                doDrop(data);
            }
        }
    }

    private void doDrop(Data data) {
        styledText.insert(data.source);
    }

    private void addImports(ICompilationUnit unit, Data data) throws CoreException {
        // Only dotted names reach the rewrite. createData always produces them, but a list read
        // from a drop may hold anything.
        ImportRewrite rewrite = StubUtility.createImportRewrite(unit, true);
        for (String type : data.imports) {
            if (type.indexOf('.') != -1)
                rewrite.addImport(type);
        }

        try {
            // The edit is computed and applied under a busy cursor. run cannot throw
            // CoreException, so it is wrapped here and unwrapped below.
            getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        unit.applyTextEdit(rewrite.rewriteImports(monitor), null);
                    } catch (CoreException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            });
        }
        catch (InvocationTargetException e) {
            // A wrapped CoreException is rethrown unchanged; any other cause becomes an error
            // status, so drop() logs both the same way.
            Throwable cause = e.getCause();
            if (cause instanceof CoreException)
                throw (CoreException)cause;
            throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.ui", UIStatusConstants.INTERNAL_ERROR, "Internal error", cause));
        }
        catch (InterruptedException ie) {
        }
    }

    private IProgressService getProgressService() {
        IWorkbenchSiteProgressService fromSite = editor.getSite().getService(IWorkbenchSiteProgressService.class);
        if (fromSite != null)
            return fromSite;
        return PlatformUI.getWorkbench().getProgressService();
    }

    private static final String COMPILATION_UNIT_EDITOR_ID = "org.eclipse.jdt.ui.CompilationUnitEditor";

    public static void installIntoActiveEditors() {
        // Only the active page of the active window is visited. getEditor(false) does not restore
        // editors, so unrestored ones give null and fail the instanceof check.
        for (IEditorReference editorReference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
            if (COMPILATION_UNIT_EDITOR_ID.equals(editorReference.getId())) {
                IEditorPart editor = editorReference.getEditor(false);
                if (editor instanceof ITextEditor)
                    install((ITextEditor)editor);
            }
        }
    }

    private static void install(ITextEditor editor) {
        Control control = editor.getAdapter(Control.class);
        if (control instanceof StyledText) {
            // Nothing is installed unless the widget already has a DropTarget stored under
            // DND.DROP_TARGET_KEY.
            Object data = control.getData(DND.DROP_TARGET_KEY);
            if (data instanceof DropTarget) {
                DropTarget dropTarget = (DropTarget)data;
                Transfer[] transfers = dropTarget.getTransfer();
                // Returning when the transfer is already present keeps repeated installs from
                // adding a second listener to the same widget.
                for (Transfer transfer : transfers) {
                    if (transfer == JavaCodeTransfer.getInstance())
                        return;
                }
                if (DEBUG)
                    System.out.println("Installing transfer type into " + editor + " - " + editor.getTitle());
                // Copies the transfer array one slot longer and puts the snippet transfer in the
                // new last slot, keeping the editor's existing formats.
                Transfer[] newTransfers = Arrays.copyOf(transfers, transfers.length + 1);
                newTransfers[transfers.length] = JavaCodeTransfer.getInstance();
                dropTarget.setTransfer(newTransfers);
                dropTarget.addDropListener(new JavaCodeDropListener(editor, (StyledText)control));
            }
        }
    }
}

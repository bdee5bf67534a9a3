/*
 * Checks two Java editor extensions on files built from SOURCE, renamed for each test by open. A
 * completion proposal computer found in the extension registry must offer a repository name inside
 * in.Repo.obj(""). JavaCodeDropListener must insert dropped code together with its import. open
 * creates the file under src/com/torlelin/auto only when absent, then opens it in the workbench
 * page.
 */
package com.torlelin.stae.internal.java;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.stae.WB;
import com.torlelin.stae.model.ProjectModelProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class JavaEditorTest {
	/**
	 * SOURCE has an empty string literal for completion and a line of just two tabs for dropping;
	 * both tests find these by indexOf, so editing SOURCE moves those offsets.
	 */
	private static final String SOURCE = "package com.torlelin.auto;\n\npublic class AssistTest {\n\tvoid t() {\n"
			+ "\t\tObject o = in.Repo.obj(\"\");\n\t\t\n\t}\n}\n";

	private IEditorPart open(IJavaProject project, String name) throws Exception {
		IFile file = project.getProject().getFile("src/com/torlelin/auto/" + name + ".java");
		if (!file.exists()) {
			// Every occurrence of AssistTest is replaced, so the class name matches the file name.
			file.create(new ByteArrayInputStream(SOURCE.replace("AssistTest", name).getBytes()), true, null);
		}
		return WB.sync(() -> IDE.openEditor(WB.page(), file));
	}

	@Test
	void completesRepositoryNames() throws Exception {
		IJavaProject project = WB.configuredProject("assist");
		// The properties describe one repository object, a NATIVE element of page Login found by
		// id login, added to the project's model as Login.button.
		Properties props = new Properties();
		props.setProperty("json", "{\"nodeName\":\"Button\",\"id\":\"login\"}");
		props.setProperty("page", "Login");
		props.setProperty("context", "NATIVE");
		props.setProperty("by", "id");
		props.setProperty("expression", "login");
		ProjectModelProvider.getInstance().getModel(project.getProject()).addObjFile("Login.button", props);
		IEditorPart editor = open(project, "AssistTest");
		// The computer comes from the first javaCompletionProposalComputer element whose class
		// attribute has the suffix the filter names, instantiated from that attribute.
		IConfigurationElement element = Stream
				.of(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.jdt.ui.javaCompletionProposalComputer"))
				.filter(c -> "javaCompletionProposalComputer".equals(c.getName())
						&& c.getAttribute("class").endsWith("SeeTestCompletionProposalComputer"))
				.findFirst().get();
		IJavaCompletionProposalComputer computer = (IJavaCompletionProposalComputer) element.createExecutableExtension("class");
		List<String> proposals = WB.sync(() -> {
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			// indexOf finds obj(" and its 5 characters are added, putting the offset just inside
			// the empty quotes.
			int offset = SOURCE.indexOf("obj(\"") + 5;
			ContentAssistInvocationContext context = new JavaContentAssistInvocationContext(viewer, offset, editor);
			return computer.computeCompletionProposals(context, new NullProgressMonitor()).stream()
					.map(ICompletionProposal::getDisplayString).collect(Collectors.toList());
		});
		assertTrue(proposals.stream().anyMatch(p -> p.contains("Login.button")), proposals.toString());
		WB.run(() -> WB.page().closeEditor(editor, false));
	}

	@Test
	void dropsCodeWithItsImports() throws Exception {
		IJavaProject project = WB.javaProject("drop");
		// The package folders are created one level at a time, since a folder can only be created
		// once its parent exists.
		project.getProject().getFolder("src/com").create(true, true, null);
		project.getProject().getFolder("src/com/torlelin").create(true, true, null);
		project.getProject().getFolder("src/com/torlelin/auto").create(true, true, null);
		ITextEditor editor = (ITextEditor) open(project, "DropTest");
		WB.run(() -> {
			// The listener is installed on the open editors first, so the StyledText's DropTarget
			// has a JavaCodeDropListener to find.
			JavaCodeDropListener.installIntoActiveEditors();
			StyledText text = (StyledText) editor.getAdapter(Control.class);
			// The caret goes onto the blank line, just after its two tabs.
			text.setCaretOffset(SOURCE.indexOf("\t\t\n") + 2);
			DropTarget target = (DropTarget) text.getData(DND.DROP_TARGET_KEY);
			DropTargetListener listener = Stream.of(target.getDropListeners())
					.filter(l -> l instanceof JavaCodeDropListener).findFirst().get();
			// DNDEvent is not public, so it is loaded by name and built through its declared
			// constructor made accessible; its widget is set to the target before wrapping it in a
			// DropTargetEvent.
			Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
			Constructor<?> create = dndEvent.getDeclaredConstructor();
			create.setAccessible(true);
			Object e = create.newInstance();
			dndEvent.getField("widget").set(e, target);
			DropTargetEvent event = DropTargetEvent.class.getConstructor(dndEvent).newInstance(e);
			event.data = JavaCodeTransfer.createData("driver.findElement(By.id(\"login\")).click();");
			listener.drop(event);
		});
		String source = WB.sync(() -> editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
		// The document must gain the By import as well as the dropped call.
		assertTrue(source.contains("import org.openqa.selenium.By;") && source.contains("By.id(\"login\")"), source);
		WB.run(() -> WB.page().closeEditor(editor, false));
	}
}

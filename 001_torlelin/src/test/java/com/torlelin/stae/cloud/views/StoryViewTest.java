/*
 * Checks the story feature in two ways. Through the Story view, the caret is put on a line of a
 * Java file and the view's current story must gain elements. Directly through StoryServiceImpl,
 * the HTML for a repository lookup of an unknown page and element must still bold both names. The
 * view test is skipped when no Browser widget can be created in this workbench.
 */
package com.torlelin.stae.cloud.views;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torlelin.ide.code.AnalysisContext;
import com.torlelin.ide.code.AnalysisRange;
import com.torlelin.ide.code.StoryElement;
import com.torlelin.ide.code.StoryServiceImpl;
import com.torlelin.stae.WB;

import java.io.ByteArrayInputStream;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class StoryViewTest {

	@Test
	void tellsTheStoryOfTheCurrentLine() throws Exception {
		// A throwaway Shell tries to host a Browser; an SWTError means none is available and the
		// test is skipped, and the shell is disposed in both cases.
		assumeTrue(WB.sync(() -> {
			Shell shell = new Shell();
			try {
				new Browser(shell, SWT.NONE);
				return true;
			} catch (SWTError e) {
				return false;
			} finally {
				shell.dispose();
			}
		}), "no web browser widget (WebKitGTK) in this Eclipse");
		IProject project = WB.javaProject("story").getProject();
		String source = "class StoryTest {\n\tvoid t() {\n\t\tdriver.findElement(By.id(\"login\")).click();\n\t}\n}\n";
		IFile file = project.getFile("src/StoryTest.java");
		// The file is created only when absent, since the story project may already contain it.
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(source.getBytes()), true, null);
		}
		StoryView view = (StoryView) WB.sync(() -> WB.page().showView(StoryView.ID));
		ITextEditor editor = (ITextEditor) WB.sync(() -> IDE.openEditor(WB.page(), file));
		// The caret goes to the offset of driver, the start of the findElement line, with no
		// selected text.
		WB.run(() -> editor.selectAndReveal(source.indexOf("driver"), 0));
		// current is read once; the condition then checks that its elements array field is
		// non-null and non-empty.
		Object current = WB.field(view, "current");
		WB.waitUntil("the story", () -> {
			Object[] elements = WB.field(current, "elements");
			return elements != null && elements.length > 0;
		});
		WB.run(() -> WB.page().closeEditor(editor, false));
	}

	@Test
	void missingRepositoryObjectStillNamesItsPageAndElement() throws Exception {
		AnalysisContext context = new AnalysisContext(WB.javaProject("story").getProject());
		// Both lines name NoPage.Missing, one through obj and one through zone and element.
		for (String line : new String[] { "driver.findElement(in.Repo.obj(\"NoPage.Missing\")).click();",
				"client.click(in.Repo.zone(\"NoPage.Missing\"), in.Repo.element(\"NoPage.Missing\"), 0, 1);" }) {
			// The range spans the whole line, from 0 to its length, for both pairs of bounds; the
			// HTML of every returned element is joined with spaces before the check.
			String story = new StoryServiceImpl().processStories(context, "line",
					new AnalysisRange(line, 0, line.length(), 0, line.length())).stream()
					.map(StoryElement::getStoryHtml).collect(Collectors.joining(" "));
			assertTrue(story.contains("<b>NoPage</b>") && story.contains("<b>Missing</b>"), story);
		}
	}
}

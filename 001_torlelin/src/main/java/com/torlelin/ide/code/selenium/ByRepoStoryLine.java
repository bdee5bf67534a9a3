/*
 * Handles "by" arguments written as in.Repo.obj(...), describing a repository object as a page and
 * element pair. The name inside the parentheses is looked up through ObjectView for the project in
 * the analysis context. That lookup supplies the element's image, rectangle and locator
 * properties, which fill two story elements.
 */
package com.torlelin.ide.code.selenium;

import com.torlelin.ide.code.AnalysisContext;
import com.torlelin.ide.code.AnalysisException;
import com.torlelin.ide.code.AnalysisRange;
import com.torlelin.ide.code.ObjImage;
import com.torlelin.ide.code.StoryElement;
import com.torlelin.ide.code.StoryLine;
import com.torlelin.ide.code.StoryService;
import com.torlelin.stae.views.ObjectView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.internal.text.html.HTMLPrinter;

public class ByRepoStoryLine implements StoryLine {
	
	public String[] getSupportedType() {
		return new String[] { "by" };
	}
	
	public boolean accept(AnalysisRange range) throws AnalysisException {
		// in.Repo.obj(\"Remove Text Box\.Button #3\")
		if (range.canConsume("in.Repo.obj(", AnalysisRange.ConsumeMode.AS_IS)) {
			return true;
		}
		return false;
	}
	
	public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws AnalysisException {
		ArrayList<StoryElement> elements = new ArrayList<StoryElement>();
		range.consume("in.Repo.obj(", AnalysisRange.ConsumeMode.AS_IS);
		// The sub-range runs up to the matching right parenthesis, so only the object name is
		// read.
		AnalysisRange repoObjName = range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS);
		String objFullName = repoObjName.toCleanText();
		// The split is on literal dots: "Login.Submit" gives page Login and element Submit.
		String[] values = objFullName.split("\\.");
		// Only a name with exactly one dot produces output; "A.B.C" or a name with no dot returns
		// an empty list.
		if (values.length == 2) {
			ObjImage result = ObjectView.getObjImage(values[0], values[1], context.project);
			elements.add(new StoryElement("Page: <b>" + HTMLPrinter.convertToHTMLContent(values[0]) +
					"</b> Element: <b>" + HTMLPrinter.convertToHTMLContent(values[1]) + "</b>", result.image, result.rec));
			// Shows the locator as by=expression, using empty strings for missing properties, with
			// the expression HTML-escaped.
			elements.add(new StoryElement("(" + result.properties.getProperty("by", "") + "=" + HTMLPrinter.convertToHTMLContent(result.properties.getProperty("expression", "")) + ")", null, null));			
		}
		return elements;
	}
}

/*
 * Describes actions called on a found element: .click() becomes "Click", and .sendKeys(...)
 * becomes a line that shows the sent text, HTML-escaped and in bold.
 */
package com.torlelin.ide.code.selenium;

import com.torlelin.ide.code.AnalysisContext;
import com.torlelin.ide.code.AnalysisException;
import com.torlelin.ide.code.AnalysisRange;
import com.torlelin.ide.code.StoryElement;
import com.torlelin.ide.code.StoryLine;
import com.torlelin.ide.code.StoryService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.internal.text.html.HTMLPrinter;

public class ElementStoryLine implements StoryLine {

	public String[] getSupportedType() {
		return new String[] { "element" };
	}
	
	public boolean accept(AnalysisRange range) throws AnalysisException {
		// accept matches .click( with an open parenthesis, but process only records the exact
		// empty call .click(); any other text after .click( yields an empty list.
		if (range.canConsume(".click(", AnalysisRange.ConsumeMode.AS_IS)) {
			return true;
		} else if (range.canConsume(".sendKeys(", AnalysisRange.ConsumeMode.AS_IS)) {
			return true;
		}
		return false;
	}
	
	public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws AnalysisException {
		ArrayList<StoryElement> elements = new ArrayList<StoryElement>();
		if (range.consumeIfYouCan(".click()", AnalysisRange.ConsumeMode.AS_IS)) {
			elements.add(new StoryElement("Click", null, null));
		} else if (range.consumeIfYouCan(".sendKeys(", AnalysisRange.ConsumeMode.AS_IS)) {
			// The sendKeys argument runs up to the matching right parenthesis, so nested calls
			// inside it stay part of the text.
			AnalysisRange r = range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS);
			String txt = r.toCleanText();
			elements.add(new StoryElement("Send keys: <b>" + HTMLPrinter.convertToHTMLContent(txt) + "</b></font>", null, null));
		}
		return elements;
	}
}

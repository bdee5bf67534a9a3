/*
 * Handles "by" arguments written as Selenium By.xpath(...) or By.id(...) calls and turns them into
 * one story element naming the locator kind and its text. It is reached through the "by" type, for
 * example from the findElement and wait handlers.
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

public class ByStoryLine implements StoryLine {

	public String[] getSupportedType() {
		return new String[] { "by" };
	}
	
	public boolean accept(AnalysisRange range) throws AnalysisException {
		// By.xpath("//button")
		// By.id("//button")
		if (range.canConsume("By.", AnalysisRange.ConsumeMode.AS_IS)) {
			return true;
		}
		return false;
	}
	
	public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws AnalysisException {
		range.init();
		ArrayList<StoryElement> elements = new ArrayList<StoryElement>();
		// The By. prefix must be present here; accept has already checked that it can be consumed.
		range.consume("By.", AnalysisRange.ConsumeMode.AS_IS);
		String by = null;
		// Only xpath( and id( are recognised; any other locator, such as By.name(, fails the whole
		// line with an AnalysisException.
		if (range.consumeIfYouCan("xpath(", AnalysisRange.ConsumeMode.AS_IS)) {
			by = "xpath";
		} else if (range.consumeIfYouCan("id(", AnalysisRange.ConsumeMode.AS_IS)) {
			by = "id";
		} else {
			throw new AnalysisException("Unknown by method");
		}
		AnalysisRange byTextRange = range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS);
		// getLeft is used here, not toCleanText as in the sibling handlers, so the argument text
		// reaches the story in the form getLeft returns.
		String byText = byTextRange.getLeft();
		elements.add(new StoryElement("using " + by + "=" + HTMLPrinter.convertToHTMLContent(byText) + " to identify element", null, null));
		return elements;
	}
}

/*
 * Describes new WebDriverWait(driver, N).until(ExpectedConditions.presenceOfElementLocated(...))
 * lines. It emits a wait element with the timeout, then the elements that the "by" handlers
 * produce for the locator. For example, a timeout of 10 with By.id("x") gives "Wait up to 10
 * seconds" followed by the id locator element.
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

public class WaitForElementStoryLine implements StoryLine {

	public String[] getSupportedType() {
		return new String[] { "line" };
	}
	
	public boolean accept(AnalysisRange range) throws AnalysisException {
		if (range.canConsume(getStartText(), AnalysisRange.ConsumeMode.AS_IS)) {
			return true;
		}
		return false;
	}
	
	public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws AnalysisException {
		range.init();
		ArrayList<StoryElement> elements = new ArrayList<StoryElement>();
		range.consume(getStartText(), AnalysisRange.ConsumeMode.AS_IS);
		// The timeout is the text between the comma and the closing parenthesis, taken as written.
		AnalysisRange timeRange = range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS);
		String timeSecond = timeRange.toCleanText();
		elements.add(new StoryElement("Wait up to " + HTMLPrinter.convertToHTMLContent(timeSecond) + " seconds", null, null));
		// consume is used here, not consumeIfYouCan, so this handler requires exactly
		// presenceOfElementLocated as the wait condition.
		range.consume(".until(ExpectedConditions.presenceOfElementLocated(", AnalysisRange.ConsumeMode.AS_IS);
		AnalysisRange byRange = range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS);
		elements.addAll(service.processStories(context, "by", byRange));
		return elements;
	}
	
	private String getStartText() {
		return "new WebDriverWait(driver,";
	}
}

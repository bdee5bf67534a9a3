/*
 * Describes driver.findElement(...) lines by splitting them into two parts for other handlers. The
 * locator inside the parentheses goes to the "by" handlers. Any remaining text, such as .click(),
 * goes to the "element" handlers. The matched prefix comes from getDriverName, so changing that
 * name changes which lines are accepted.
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

public class DriverStoryLine implements StoryLine {

	public String[] getSupportedType() {
		return new String[] { "line" };
	}
	
	public boolean accept(AnalysisRange range) throws AnalysisException {
		// driver.findElement(By.xpath("//com.apple.Keynote:id/cancel_button")).click();
		if (range.canConsume(getStartText(), AnalysisRange.ConsumeMode.AS_IS)) {
			return true;
		}
		return false;
	}
	
	public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws AnalysisException {
		// The range is initialised before the prefix is consumed; the wait and By handlers do the
		// same.
		range.init();
		ArrayList<StoryElement> elements = new ArrayList<StoryElement>();
		range.consume(getStartText(), AnalysisRange.ConsumeMode.AS_IS);
		// For driver.findElement(By.id("x")).click(), this sub-range holds By.id("x") and the
		// outer range is left at .click().
		AnalysisRange byRange = range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS);
		elements.addAll(service.processStories(context, "by", byRange));
		// A bare findElement with nothing after the closing parenthesis produces only the locator
		// elements.
		if (!range.end()) {
			elements.addAll(service.processStories(context, "element", range));
		}
		return elements;
	}
	
	private String getStartText() {
		return getDriverName() + ".findElement(";
	}
	
	public String getDriverName() {
		return "driver";
	}
}

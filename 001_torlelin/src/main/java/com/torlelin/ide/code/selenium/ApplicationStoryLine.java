/*
 * Turns a quoted application argument into story elements. accept only checks that the range can
 * consume an opening quote; process then consumes it. An optional cloud: prefix adds its own
 * element, and the text up to the closing quote supplies the bundle or package name.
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

public class ApplicationStoryLine implements StoryLine {

	public String[] getSupportedType() {
		return new String[] { "application" };
	}
	
	public boolean accept(AnalysisRange range) throws AnalysisException {
		// "com.demo.Application", Constants.UNINSTALL, Constants.CLOUD
		if (range.canConsume("\"", AnalysisRange.ConsumeMode.AS_IS)) {
			return true;
		}
		return false;
	}
	
	public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws AnalysisException {
		range.consume("\"", AnalysisRange.ConsumeMode.AS_IS);
		ArrayList<StoryElement> elements = new ArrayList<StoryElement>();
		// The cloud: marker is consumed here, so it never appears in the name read below.
		if (range.consumeIfYouCan("cloud:", AnalysisRange.ConsumeMode.AS_IS)) {
			elements.add(new StoryElement("Cloud applicaiton", null, null));
		}
		String appName = range.newRange(AnalysisRange.ExpressionClose.QUOTATION).toCleanText();
		// Only the part before the first slash is kept, so "com.demo.Application/Main" shows as
		// com.demo.Application; text without a slash is kept whole.
		elements.add(new StoryElement("Bundle / Package: " + HTMLPrinter.convertToHTMLContent(appName.split("\\/")[0]), null, null));
		return elements;
	}
}

/*
 * Recognises lines that call .setCapability( anywhere in them and consumes that call. It adds no
 * story content of its own: process returns null instead of a list of elements.
 */
package com.torlelin.ide.code.selenium;

import com.torlelin.ide.code.AnalysisContext;
import com.torlelin.ide.code.AnalysisException;
import com.torlelin.ide.code.AnalysisRange;
import com.torlelin.ide.code.StoryElement;
import com.torlelin.ide.code.StoryLine;
import com.torlelin.ide.code.StoryService;

import java.util.List;

public class CapabilityStoryLine implements StoryLine {

	public String[] getSupportedType() {
		return new String[] { "line" };
	}
	
	@Override
	public boolean accept(AnalysisRange range) throws AnalysisException {
		// SEARCH_AS_IS is used instead of AS_IS, which the other handlers use to match at the
		// start of the range.
		return range.canConsume(".setCapability(", AnalysisRange.ConsumeMode.SEARCH_AS_IS);
	}
	
	public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws AnalysisException {
		range.consume(".setCapability(", AnalysisRange.ConsumeMode.SEARCH_AS_IS);
		return null;
	}
}

/*
 * Handler contract: declared types select it, accept tests a range, process turns it into story
 * elements.
 */
package com.torlelin.ide.code;

import java.util.List;

public interface StoryLine {

    String[] getSupportedType();

    boolean accept(AnalysisRange range) throws AnalysisException;

    List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws AnalysisException;
}

package com.torlelin.ide.code;

import java.util.List;

public interface StoryService {

    /**
     * Process story lines
     *
     * @return List of the story elements
     */
    List<? extends StoryElement> processStories(AnalysisContext context, String type, AnalysisRange range);
}

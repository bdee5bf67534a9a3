/*
 * Dispatches a range to story-line handlers grouped by type name. The constructor registers each
 * handler under every type it reports, in argument order, which fixes the order in which handlers
 * of one type are tried. processStories uses the first handler whose accept returns true and then
 * stops. Handlers receive this service back, so they can delegate nested arguments under other
 * types while sharing the same range.
 */
package com.torlelin.ide.code;

import com.torlelin.ide.code.seetestclient.SeeTestClientStoryLine;
import com.torlelin.ide.code.seetestclient.ZoneElementRepoStoryLine;
import com.torlelin.ide.code.selenium.ApplicationStoryLine;
import com.torlelin.ide.code.selenium.ByRepoStoryLine;
import com.torlelin.ide.code.selenium.ByStoryLine;
import com.torlelin.ide.code.selenium.DriverStoryLine;
import com.torlelin.ide.code.selenium.ElementStoryLine;
import com.torlelin.ide.code.selenium.WaitForElementStoryLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryServiceImpl implements StoryService {

    private final Map<String, ArrayList<StoryLine>> storyLines = new HashMap<>();

    public StoryServiceImpl() {
        initStoryLines(new DriverStoryLine(),
                new ByStoryLine(), new ByRepoStoryLine(), new ElementStoryLine(), new WaitForElementStoryLine(),
                new SeeTestClientStoryLine(), new ZoneElementRepoStoryLine(), new ApplicationStoryLine());
    }

    private void initStoryLines(StoryLine... storyLines) {
        for (StoryLine sl : storyLines) {
            for (String type : sl.getSupportedType()) {
                this.storyLines.computeIfAbsent(type, k -> new ArrayList<>()).add(sl);
            }
        }
    }

    @Override
    public List<? extends StoryElement> processStories(AnalysisContext context, String type, AnalysisRange range) {
        ArrayList<StoryElement> elements = new ArrayList<>();
        ArrayList<StoryLine> sls = storyLines.get(type);
        if (sls != null) {
            for (StoryLine sl : sls) {
                try {
                    // Any exception from accept or process is dropped and the next handler is
                    // tried, so elements a failing handler had gathered are lost; an unknown type
                    // yields an empty list.
                    if (sl.accept(range)) {
                        elements.addAll(sl.process(context, range, this));
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        return elements;
    }

    public static void main(String... args) {
        // Sample run that parses a single driver call as a whole line, with no project.
        String line = "driver.findElement(By.xpath(\"//*[@text='OK']\"));";
        StoryServiceImpl service = new StoryServiceImpl();
        AnalysisRange range = new AnalysisRange(line, 0, line.length(), 0, line.length());
        List<? extends StoryElement> elements = service.processStories(new AnalysisContext(null), "line", range);
        for (StoryElement el : elements) {
            System.out.println(el);
        }
    }
}

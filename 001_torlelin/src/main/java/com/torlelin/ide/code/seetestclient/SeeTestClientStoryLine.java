/*
 * Turns a client.<method>(...) line into story elements: first the method name, then details taken
 * from its arguments. Element-based calls hand the same range to the service under the zoneElement
 * type, and install or launch hand it on under application. Those handlers therefore have to leave
 * the cursor after what they read before this class continues parsing the rest of the arguments.
 */
package com.torlelin.ide.code.seetestclient;

import com.torlelin.ide.code.AnalysisContext;
import com.torlelin.ide.code.AnalysisException;
import com.torlelin.ide.code.AnalysisRange;
import com.torlelin.ide.code.StoryElement;
import com.torlelin.ide.code.StoryLine;
import com.torlelin.ide.code.StoryService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.internal.text.html.HTMLPrinter;

public class SeeTestClientStoryLine implements StoryLine {

    /**
     * Order matters: accept and process both test these names as prefixes in this order.
     */
    private final String[] METHODS = {"install", "launch", "elementSendText", "click", "waitForElement", "verifyElementFound"};

    @Override
    public String[] getSupportedType() {
        return new String[]{"line"};
    }

    @Override
    public boolean accept(AnalysisRange range) throws AnalysisException {
        if (range.canConsume("client.", AnalysisRange.ConsumeMode.AS_IS)) {
            for (String m : METHODS) {
                if (range.canConsume("client." + m + "(", AnalysisRange.ConsumeMode.AS_IS)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws
            AnalysisException {
        // Rewinds to the element start, because accept ran its lookaheads on this same range.
        range.init();
        ArrayList<StoryElement> elements = new ArrayList<>();
        range.consume("client.", AnalysisRange.ConsumeMode.AS_IS);
        String method = null;
        for (String m : METHODS) {
            if (range.consumeIfYouCan(m, AnalysisRange.ConsumeMode.AS_IS)) {
                method = m;
                break;
            }
        }

        // consume throws if the method name is not directly followed by an opening parenthesis,
        // and the service then drops this handler's elements.
        range.consume("(", AnalysisRange.ConsumeMode.AS_IS);
        elements.add(new StoryElement(method, null, null));
        if ("click".equals(method) || "elementSendText".equals(method)
                || "waitForElement".equals(method)
                || "verifyElementFound".equals(method)) {
            elements.addAll(service.processStories(context, "zoneElement", range));
            if ("elementSendText".equals(method)) {
                // The first comma must come straight after the arguments read by the zoneElement
                // handler; the search then skips the next argument up to its comma, and text is
                // reported only when it is a quoted literal.
                range.consume(",", AnalysisRange.ConsumeMode.AS_IS);
                range.consume(",", AnalysisRange.ConsumeMode.SEARCH_AS_IS);
                if (range.consumeIfYouCan("\"", AnalysisRange.ConsumeMode.AS_IS)) {
                    String textToSend = range.newRange(AnalysisRange.ExpressionClose.QUOTATION).toCleanText();
                    elements.add(new StoryElement(
                            "Send text: " + HTMLPrinter.convertToHTMLContent(textToSend), null, null));
                }

            } else if ("waitForElement".equals(method)) {
                range.consume(",", AnalysisRange.ConsumeMode.AS_IS);
                range.consume(",", AnalysisRange.ConsumeMode.SEARCH_AS_IS);
                // Reads up to the matching right parenthesis, so a remaining 10000) becomes
                // Timeout: 10000 millis.
                String textToSend = range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS).toCleanText();
                elements.add(new StoryElement(
                        "Timeout: " + HTMLPrinter.convertToHTMLContent(textToSend) + " millis.", null, null));
            }
        } else if ("install".equals(method) || "launch".equals(method)) {
            elements.addAll(service.processStories(context, "application", range));
        }

        return elements;
    }
}

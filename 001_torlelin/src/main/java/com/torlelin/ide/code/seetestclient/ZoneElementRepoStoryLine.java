/*
 * Story line for code that begins with in.Repo.zone(. accept checks for that prefix. process reads
 * the quoted "Page.Element" name inside the zone call and looks it up through
 * ObjectView.getObjImage. It emits an element with the image and rectangle, then a locator line,
 * and finally consumes the in.Repo.element(...) argument that follows.
 */
package com.torlelin.ide.code.seetestclient;

import com.torlelin.ide.code.AnalysisContext;
import com.torlelin.ide.code.AnalysisException;
import com.torlelin.ide.code.AnalysisRange;
import com.torlelin.ide.code.ObjImage;
import com.torlelin.ide.code.StoryElement;
import com.torlelin.ide.code.StoryLine;
import com.torlelin.ide.code.StoryService;
import com.torlelin.stae.views.ObjectView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.internal.text.html.HTMLPrinter;

public class ZoneElementRepoStoryLine implements StoryLine {

    @Override
    public String[] getSupportedType() {
        return new String[]{"zoneElement"};
    }

    @Override
    public boolean accept(AnalysisRange range) throws AnalysisException {
        if (range.canConsume("in.Repo.zone(", AnalysisRange.ConsumeMode.AS_IS)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<StoryElement> process(AnalysisContext context, AnalysisRange range, StoryService service) throws
            AnalysisException {
        ArrayList<StoryElement> elements = new ArrayList<>();
        range.consume("in.Repo.zone(", AnalysisRange.ConsumeMode.AS_IS);
        // zoneRange covers the zone call up to its closing parenthesis. Consuming the opening
        // quote and reading to the next quote yields the raw name, e.g. "Login.user".
        AnalysisRange zoneRange = range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS);
        zoneRange.consume("\"", AnalysisRange.ConsumeMode.AS_IS);
        String objName = zoneRange.newRange(AnalysisRange.ExpressionClose.QUOTATION).toCleanText();
        String[] values = objName.split("\\.");
        // Only a name with exactly one dot is looked up: "Login.user" gives page Login and element
        // user. A name like "user", "a.b.c" or "Login." yields no elements, but parsing of the
        // range still goes on.
        if (values.length == 2) {
            ObjImage result = ObjectView.getObjImage(values[0], values[1], context.project);
            // Names are HTML-escaped because the description is rendered as HTML with <b> markup.
            elements.add(new StoryElement("Page: <b>" + HTMLPrinter.convertToHTMLContent(values[0]) + "</b> " +
                    "Element: <b>" + HTMLPrinter.convertToHTMLContent(values[1]) + "</b>",
                    result.image, result.rec));
            // The locator line carries no image. Missing by or expression properties print as
            // empty, e.g. "(=)".
            elements.add(new StoryElement("(" + HTMLPrinter.convertToHTMLContent(result.properties.getProperty("by", "")) + "=" +
                    HTMLPrinter.convertToHTMLContent(result.properties.getProperty("expression", "")) + ")", null, null));
        }

        // The outer range must continue with a comma and an in.Repo.element( call. Both are
        // consumed so the caller resumes after that call's closing parenthesis.
        range.consume(",", AnalysisRange.ConsumeMode.AS_IS);
        range.consume("in.Repo.element(", AnalysisRange.ConsumeMode.AS_IS);
        // skip past the element argument
        range.newRange(AnalysisRange.ExpressionClose.RIGHT_PARENTHESIS);
        return elements;
    }
}

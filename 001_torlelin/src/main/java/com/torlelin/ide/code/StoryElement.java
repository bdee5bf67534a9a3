/*
 * Holds, in final fields, the HTML text shown for one story step together with an optional image
 * and rectangle; SeeTestClientStoryLine passes null for both.
 */
package com.torlelin.ide.code;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Represent HTML content and image of story element.
 */
public class StoryElement {

    private final String storyHtml;
    private final Image image;

    private final Rectangle rec;

    public Rectangle getRec() {
        return rec;
    }

    public StoryElement(String storyText, Image image, Rectangle r) {
        this.storyHtml = storyText;
        this.image = image;
        rec = r;
    }

    public String getStoryHtml() {
        return storyHtml;
    }

    public Image getImage() {
        return image;
    }

}

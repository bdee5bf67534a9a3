/*
 * Holder with three final fields: an SWT image, a rectangle and a Properties set.
 * ZoneElementRepoStoryLine reads all three to build its story elements.
 */
package com.torlelin.ide.code;

import java.util.Properties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class ObjImage {
    public final Image image;
    public final Rectangle rec;
    public final Properties properties;

    public ObjImage(Image image, Rectangle rec, Properties properties) {
        this.image = image;
        this.rec = rec;
        this.properties = properties;
    }
}

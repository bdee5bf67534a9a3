/*
 * Contract for one node in a searchable tree of UI elements. Each element reports state flags, its
 * parent, root and children, its screen rectangles, and its named properties as Identification
 * entries kept in insertion order.
 */
package com.torlelin.stae.editors;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;

public interface SearchElement extends Cloneable {
    boolean isWeb();

    boolean isIgnored();

    boolean isVisible();

    boolean isBusy();

    boolean isAutomator();

    boolean isTempHidden();

    boolean isKeyboardOpen();

    boolean isHiddenElement();

    boolean isChildOf(SearchElement parent);

    /**
     * Separate from Object.equals; the strict flag lets an implementation choose a looser or
     * tighter comparison.
     */
    boolean equals(SearchElement parent, boolean strict);

    /**
     * These defaults describe an element that is not a span and has an empty rectangle, so only
     * implementations that model spans need to override these two.
     */
    default boolean isSpan(){
        return false;
    }
    default Rectangle getSpanRect(){
        return new Rectangle();
    }
    String getSource();

    String getActivity();

    String getKnownSuperClass();

    String getPropertyValue(String propertyName);

    List<SearchElement> getChildren();

    /**
     * A LinkedHashMap, so callers can rely on the properties coming back in insertion order.
     */
    LinkedHashMap<String, Identification> getProperties();

    Rectangle getLocation();

    Rectangle getElementWebLocation();

    SearchElement getParent();

    SearchElement getRoot();

    Rectangle getKeyboardLocation();

    SearchElement partiallyClone();

    int getOrder();

    String getNodeName();
}

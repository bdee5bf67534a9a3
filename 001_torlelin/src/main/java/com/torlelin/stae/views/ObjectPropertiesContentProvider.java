/*
 * Turns a DumpNode's attributes into Property rows for a table, marks those listed by
 * getUniqueKeys as unique, and sorts them by a fixed key ranking. Any other input gives no rows.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.stae.compatibility.ContentProviderCompat;
import com.torlelin.stae.core.dump.Property;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public class ObjectPropertiesContentProvider
        implements IStructuredContentProvider, ContentProviderCompat {

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof DumpNode) {
            return getDumpElementProperties((DumpNode) inputElement);
        }
        return new Property[0];
    }

    private Object[] getDumpElementProperties(DumpNode element) {
        // Keys the node reports as unique; each attribute is checked against this set to set its
        // flag.
        Set<String> uniqueSet = element.getUniqueKeys();

        List<Property> props = new ArrayList<>();
        element.forEachAttribute(((key, value) -> {
            // textContext attributes are left out of the table.
            if ("textContext".equals(key)) {
                return;
            }
            Property p = new Property();
            p.setType(key);
            // Every value is shown as text; a null value becomes "null".
            p.setValue(String.valueOf(value));
            p.setUnique(uniqueSet.contains(key));
            props.add(p);
        }));
        props.sort(comparator);
        return props.toArray();
    }

    /**
     * Rank for each attribute key; the comparator lists higher ranks first.
     */
    private static final HashMap<String, Integer> orderMap = new HashMap<>();
    private static final Comparator<Property> orderComparator;
    private static final Comparator<Property> comparator;

    static {
        // higher values are listed first, unlisted keys go between the positive and negative ones
        orderMap.put("nodeName", 99);
        orderMap.put("text", 98);
        orderMap.put("content-desc", 97);
        orderMap.put("contentDescription", 96);
        orderMap.put("id", 95);
        orderMap.put("resource-id", 94);
        orderMap.put("class", 93);
        orderMap.put("knownSuperClass", 92);

        orderMap.put("top", -97);
        orderMap.put("enabled", -98);
        orderMap.put("hidden", -99);
        orderMap.put("checkable", -100);
        orderMap.put("scrollable", -101);
        orderMap.put("dumpElementType", -102);
        orderMap.put("password", -103);
        orderMap.put("selected", -104);
        orderMap.put("clickable", -105);
        orderMap.put("focusable", -106);
        orderMap.put("focused", -107);
        orderMap.put("longClickable", -108);
        orderMap.put("long-clickable", -109);
        orderMap.put("index", -110);
        orderMap.put("x", -111);
        orderMap.put("y", -112);
        orderMap.put("width", -113);
        orderMap.put("height", -114);
        orderMap.put("bounds", -115);

        // Unlisted keys map to null, which nullsFirst places before every ranked key in ascending
        // order.
        orderComparator =
                Comparator.comparing(p -> orderMap.get(p.getType()), Comparator.nullsFirst(Comparator
                        .naturalOrder()));
        // Reversing gives descending rank with unlisted keys last, e.g. nodeName (99), text (98),
        // through bounds (-115), then unlisted keys such as "alpha" and "Beta" in case-insensitive
        // name order.
        comparator = orderComparator.reversed()
                .thenComparing(Property::getType, String.CASE_INSENSITIVE_ORDER);
    }
}

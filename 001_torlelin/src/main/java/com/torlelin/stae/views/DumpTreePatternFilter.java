/*
 * Filters the dump tree viewer by an XPath built from the typed pattern. setPattern passes the
 * text to updateXPath, which stores the expression and drops the previous selection. The next
 * viewer filter pass calls filter, which transforms the XPath for Android or iOS, evaluates it
 * against the dump root and keeps the matching nodes in selectedNodes. isLeafMatch then shows
 * exactly those nodes, and isParentMatch keeps ancestors that have a visible descendant, memoised
 * in anyVisibleCache until the next evaluation.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.dump.DumpSource;
import com.torlelin.stae.internal.SoftRefCache;
import com.torlelin.util.uniquexpath2.STXPathTransformers;
import com.torlelin.util.uniquexpath2.XpathEvaluator;
import com.torlelin.util.uniquexpath2.XpathOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

public class DumpTreePatternFilter extends PatternFilter {

    /**
     * Evaluators are reused per dump root, so a new pattern on the same dump does not build the
     * evaluator again.
     */
    private final SoftRefCache<DumpNode, XpathEvaluator<DumpNode>> evaluators = new SoftRefCache<>(2);
    /**
     * Per-parent result of isAnyVisible, valid only for the current selectedNodes; it is cleared
     * whenever a new evaluation starts.
     */
    private final Map<Object, Boolean> anyVisibleCache = new HashMap<>();
    private String xpath;
    /**
     * Null means not evaluated yet or no XPath; an empty list means evaluated with no match, which
     * hides every DumpNode.
     */
    private List<DumpNode> selectedNodes;

    public DumpTreePatternFilter() {
        setIncludeLeadingWildcard(true);
        xpath = null;
        selectedNodes = null;
        // This marker turns off PatternFilter's early return when no text matcher is set, so
        // isLeafMatch and isParentMatch still run while the text pattern is null in XPath mode.
        super.setPattern("org.eclipse.ui.keys.optimization.false"); //$NON-NLS-1$
    }

    @Override
    public void setPattern(String patternString) {
        updateXPath(patternString);
        // Every non-empty pattern becomes an XPath, so the text matcher then gets null and only
        // the XPath selection decides visibility.
        super.setPattern(xpath == null ? patternString : null);
    }

    public void updateXPath(String patternString) {
        if (patternString == null || patternString.isEmpty()) {
            this.xpath = null;
            this.selectedNodes = null;
        } else {
            if (patternString.startsWith("@")) { //$NON-NLS-1$
                this.xpath = "//*[" + patternString + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                this.xpath = patternString;
            }
            this.selectedNodes = null;
        }
    }

    public void filter(DumpSource<?> source) {
        if (source != null) {
            filterDumpNode(source.get(), source.isAndroidDump());
        }
    }

    public boolean filterDumpNode(DumpNode root, boolean isAndroid) {
        if (xpath != null) {

            // Evaluates at most once per pattern; updateXPath resets selectedNodes to null so the
            // next pass runs it again.
            if (selectedNodes == null) {
                anyVisibleCache.clear();
                try {
                    boolean instrument = false;
                    if (DumpSource.typeOf(root) != DumpNode.Type.NONINSTRUMENTED) {
                        instrument = true;
                    }
                    if (isAndroid) {
                        // The transformed expression replaces xpath, so getXpath afterwards
                        // returns the platform form.
                        xpath = STXPathTransformers.transformAndroid(null, xpath);
                    } else {
                        xpath = STXPathTransformers.transformIOS(false, instrument, null, xpath);
                    }

                    XpathEvaluator<DumpNode> evaluator = evaluators.get(root, DumpNode::createXPathEvaluator);
                    selectedNodes = evaluator.evaluate(xpath);
                } catch (XpathOperationException e) {
                    // An expression the evaluator rejects selects nothing instead of failing the
                    // filter pass.
                    selectedNodes = Collections.emptyList();
                }
            }
        }

        if (selectedNodes != null && !selectedNodes.isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public Object[] filter(Viewer viewer, Object parent, Object[] elements) {

        // The viewer input must be a DumpSource; a null input reaches filter(DumpSource), which
        // skips it.
        DumpSource source = (DumpSource) viewer.getInput();
        filter(source);

        return super.filter(viewer, parent, elements);
    }

    @Override
    protected boolean isParentMatch(Viewer viewer, Object element) {
        // With a selection active, a DumpNode matches here only through a visible child;
        // isElementVisible still tests the node itself with isLeafMatch, so a childless node
        // returns false here.
        if (selectedNodes != null) {
            if (element instanceof DumpNode) {
                List<DumpNode> children = ((DumpNode) element).getChildren();
                if (!children.isEmpty()) {
                    return isAnyVisible(viewer, element, children);
                }
            }
            return false;
        }
        return super.isParentMatch(viewer, element);
    }

    private boolean isAnyVisible(Viewer viewer, Object parent, List<DumpNode> children) {
        Boolean cached = anyVisibleCache.get(parent);
        if (cached != null) {
            return cached.booleanValue();
        }
        boolean result = computeAnyVisible(viewer, children);
        anyVisibleCache.put(parent, result);
        return result;
    }

    private boolean computeAnyVisible(Viewer viewer, List<DumpNode> children) {
        for (DumpNode child : children) {
            if (isElementVisible(viewer, child)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLeafMatch(Viewer viewer, Object element) {
        if (element instanceof DumpNode) {
            if (selectedNodes != null) {
                // Membership is decided by List.contains, a linear equals scan for each element.
                return selectedNodes.contains(element);
            }

            // Without a selection, only String attribute values are tested against the text
            // pattern, and any one match keeps the node.
            List<String> values = new ArrayList<>();
            ((DumpNode) element).forEachAttribute((key, attributeValue) -> {
                if (attributeValue instanceof String) {
                    values.add((String) attributeValue);
                }
            });
            for (String value : values) {
                if (wordMatches(value)) {
                    return true;
                }
            }

            return false;
        }
        // Elements that are not DumpNodes always stay visible.
        return true;
    }

    public String getXpath() {
        return xpath;
    }

    public List<DumpNode> getSelectedDumpNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(List<DumpNode> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }
}

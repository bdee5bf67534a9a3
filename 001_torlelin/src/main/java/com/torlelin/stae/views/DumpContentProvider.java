/*
 * Feeds a DumpNode tree to a JFace tree viewer. A root container node is hidden, so its children
 * show as top-level items, and getParent reports null for them so the viewer's view of the tree
 * stays consistent.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.dump.DumpSource;
import com.torlelin.stae.compatibility.ContentProviderCompat;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class DumpContentProvider implements ITreeContentProvider, ContentProviderCompat {

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof DumpNode) {
            return ((DumpNode) parentElement).getChildren().toArray();
        }
        // Anything that is not a DumpNode is treated as a leaf with no children.
        return new Object[0];
    }

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof DumpSource) {
            DumpNode node = ((DumpSource) inputElement).get();
            // A root container is skipped and its children are shown at the top level. Any other
            // root node is shown as the single top item.
            return node.isRootContainer() ? node.getChildren().toArray() : new Object[]{node};
        }
        // Any other input is treated as a node whose children are the top-level items.
        return getChildren(inputElement);
    }

    @Override
    public Object getParent(Object obj) {
        if (obj instanceof DumpNode) {
            DumpNode node = ((DumpNode) obj).getParent();
            // Children of a hidden root container are top-level items, so they report no parent.
            return node == null || node.isRootContainer() ? null : node;
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object obj) {
        if (obj instanceof DumpNode) {
            DumpNode node = (DumpNode) obj;
            return node.hasChildren();
        }
        return false;
    }

}

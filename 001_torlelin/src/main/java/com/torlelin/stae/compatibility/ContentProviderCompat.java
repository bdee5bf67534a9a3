/*
 * Gives the disposal and input-change callbacks no-op defaults, so implementers can override only
 * what they need.
 */
package com.torlelin.stae.compatibility;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * {@link IContentProvider} with empty default implementations.
 */
public interface ContentProviderCompat extends IContentProvider {
    default void dispose() {}
    default void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
}

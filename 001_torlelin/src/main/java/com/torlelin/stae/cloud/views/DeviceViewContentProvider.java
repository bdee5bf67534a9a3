/*
 * Tree content provider whose input is a List. Its items become the roots, and no node has
 * children or a parent.
 */
package com.torlelin.stae.cloud.views;

import com.torlelin.stae.compatibility.ContentProviderCompat;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The devices of a device list, as a flat tree.
 */
public class DeviceViewContentProvider implements ITreeContentProvider, ContentProviderCompat {

	@Override
	public Object[] getElements(Object inputElement) {
		// Any input that is not a List, such as null before the devices load, shows an empty tree.
		return inputElement instanceof List ? ((List<?>) inputElement).toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}
}

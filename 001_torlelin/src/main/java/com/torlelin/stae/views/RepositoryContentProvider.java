/*
 * Tree content for the repository view: an IProject root yields its pages from the project model,
 * each Page yields its objects, and each Obj points back to its page.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.cloud.v2.repo.Page;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.compatibility.ContentProviderCompat;
import com.torlelin.stae.model.ProjectModelProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeContentProvider;

public class RepositoryContentProvider implements ITreeContentProvider, ContentProviderCompat {

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Page){
			return ((Page) parentElement).getObjs().toArray();
		}
		
		return new Object[0];
	}

	public Object[] getElements(Object parent) {
		if (!(parent instanceof IProject)){
			return new Object[0];
		}
		
		try {
			// A model that fails to load is logged and shown as an empty tree instead of breaking
			// the viewer.
			return ProjectModelProvider.getInstance().getModel((IProject) parent).getPages();
		} catch (Exception e) {
			STPlugin.log("Error loading " + parent + " model", e);
			return new Object[0];
		}
	}

	public Object getParent(Object element) {
		if (element instanceof Obj){
			return ((Obj) element).getPage();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Every Page reports children, so a page with no objects still shows an expander.
		return element instanceof Page;
	}	
	
}

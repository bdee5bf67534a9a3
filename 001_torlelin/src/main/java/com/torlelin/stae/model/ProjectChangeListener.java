/*
 * Callback that is told which project became current after a selection or fallback.
 */
package com.torlelin.stae.model;

import org.eclipse.core.resources.IProject;

public interface ProjectChangeListener {

	void projectChanged(IProject project);

}

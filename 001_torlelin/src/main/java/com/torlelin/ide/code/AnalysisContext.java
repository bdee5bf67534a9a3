/*
 * Carries the Eclipse project that story analysis runs against.
 */
package com.torlelin.ide.code;

import org.eclipse.core.resources.IProject;

public class AnalysisContext {

    public final IProject project;

    public AnalysisContext(IProject project) {
        this.project = project;
    }
}

/*
 * Functional interface that supplies a Java project when asked, e.g. as a lambda.
 */
package com.torlelin.stae.wizard;

import org.eclipse.jdt.core.IJavaProject;

@FunctionalInterface
public interface ProjectProvider {
	IJavaProject get();
}

/*
 * A checked exception carrying compilation problem messages and an isInternal flag, both fixed at
 * construction and exposed as public fields.
 */
package com.torlelin.stae.internal.launching;

import java.util.List;

public class CompilationProblemException extends Exception {

	public final List<String> problems;
	public final boolean isInternal;

	public CompilationProblemException(List<String> problems,boolean isInternal) {
		this.problems = problems;
		this.isInternal = isInternal;
	}

}

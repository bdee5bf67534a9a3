/*
 * Builds ERROR statuses for the launching plug-in whose exception slot holds the code snippet
 * text, so anything printing the status's throwable shows the snippet instead of a stack trace.
 */
package com.torlelin.stae.internal.launching;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CompilationProblemStatus extends Status {
	public CompilationProblemStatus(String message, String codeSnippet) {
		super(IStatus.ERROR, "com.torlelin.stae.launching", message, new CodeSnippet(codeSnippet));
	}
	
	public CompilationProblemStatus(String message, String codeSnippet,Throwable exception) {
		super(IStatus.ERROR, "com.torlelin.stae.launching", message, new CodeSnippet(codeSnippet, exception));
	}
	
	/**
	 * A Throwable used only to carry text: toString returns the snippet, and the empty stack trace
	 * keeps printouts to that text plus any cause.
	 */
	private static class CodeSnippet extends Throwable {
		private static final long serialVersionUID = 1L;
		private final String value;

		public CodeSnippet(String value) {
			this.value = value;
			setStackTrace(new StackTraceElement[0]);
		}
		
		public CodeSnippet(String value, Throwable cause) {			
			super(cause);
			this.value = value;
			setStackTrace(new StackTraceElement[0]);
		}

		@Override
		public String toString() {
			return this.value;
		}
	}
}

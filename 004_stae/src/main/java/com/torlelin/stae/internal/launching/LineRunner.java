/*
 * This is the entry point of the launched JVM. It loads the class named by its single argument,
 * creates it with the no-argument constructor, optionally fills a field named val$this with a
 * fresh instance of that field's type, and calls its public no-argument run method. Exit status 0
 * means run returned normally. Status 1 covers a wrong argument count and failures in loading,
 * method lookup, instantiation or invocation, reported by a message on stdout or the thrown
 * exception's stack trace on stderr.
 */
package com.torlelin.stae.internal.launching;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** 
 * This class is a launcher that instantiates a snippet class and executes its
 * run() method.
 */
public class LineRunner {
	
	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("ERROR: Snippet class name expected.");
			System.exit(STATUS_ERROR);
		}
		LineRunner runner = new LineRunner();
		System.exit(runner.run(args[0]));
	}

	private static final int STATUS_ERROR = 1;

	private int run(String snippetClassName) {
		Class<?> snippetClass;
		try {
			snippetClass = Class.forName(snippetClassName);
		} catch (ClassNotFoundException e) {
			System.out.println("ERROR: Snippet class " + snippetClassName + " not found.");
			return STATUS_ERROR;
		}
		
		Method runMethod;
		try {
			// getMethod finds a public run method, including an inherited one; the check comes
			// before instantiation, so a class without it is never constructed.
			runMethod = snippetClass.getMethod("run");
		} catch (NoSuchMethodException | SecurityException e) {
			System.out.println("ERROR: Snippet class " + snippetClass.getName() + " doesn't have the run() method.");
			return STATUS_ERROR;
		}
		
		Object snippet;
		try {
			snippet = snippetClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			System.out.println("ERROR: Error instantiating snippet class " + snippetClass.getName() + ".");
			return STATUS_ERROR;
		}

		// Try to instantiate the type of val$this and assign it to that field
		try {
			// getDeclaredField looks only at the snippet class itself; if the field is absent it
			// stays unset and run is still invoked.
			Field delegatedThisField = snippetClass.getDeclaredField("val$this");
			delegatedThisField.setAccessible(true);
			Class<?> thisType = delegatedThisField.getType();
			try {
				delegatedThisField.set(snippet, thisType.newInstance());
			} catch (IllegalArgumentException | IllegalAccessException | InstantiationException e) {
				System.out.println("ERROR: Error instantiating " + thisType.getName() + ": " + e);
				return STATUS_ERROR;
			}
		} catch (NoSuchFieldException | SecurityException e) {
			// May be missing, ignore
		}
		
		try {
			runMethod.invoke(snippet);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			System.out.println("ERROR: Error running snippet class " + snippetClass.getName() + ".");
			return STATUS_ERROR;
		} catch (InvocationTargetException e) {
			// The stack trace printed is the exception thrown by run itself rather than the
			// reflective wrapper, falling back to the wrapper if it has no cause.
			Throwable cause = e.getCause();
			if (cause == null) {
				cause = e;
			}
			cause.printStackTrace(System.err);
			return STATUS_ERROR;
		}
		
		return 0;// SUCCESS
	}
}

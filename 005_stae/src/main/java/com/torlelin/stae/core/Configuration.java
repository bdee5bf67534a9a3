/*
 * Defines typed options read through the Eclipse preferences service under one qualifier: the
 * project's test framework and its test type. Each option's get looks up its key in the project
 * scope first and then the workspace instance scope, while getDefault reads only the instance
 * scope. If neither scope holds a usable value, the option falls back to the fixed enum constant
 * it was built with.
 */
package com.torlelin.stae.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class Configuration {

	public static final String QUALIFIER = "com.torlelin.stae.cloud.core"; //$NON-NLS-1$
	
	public static final String FRAMEWORK_PROPERTY = "framework"; //$NON-NLS-1$
	public static final String TYPE_PROPERTY = "type"; //$NON-NLS-1$
	
	public interface Option<T> {
		
		T getDefault();

		T get(IProject project);
		
	}
	
	private static class EnumOption<T extends Enum<T>> implements Option<T> {

		private final String key;
		private final T defaultValue;
		private final Class<T> type;
		
		public EnumOption(String key, T defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
			// Taking the class from the default constant gives getOption the enum class it needs
			// for valueOf.
			this.type = defaultValue.getDeclaringClass(); 
		}

		@SuppressWarnings("unchecked")
		@Override
		public T getDefault() {
			return getOption(new IScopeContext[] {InstanceScope.INSTANCE});
		}

		@SuppressWarnings("unchecked")
		@Override
		public T get(IProject project) {
			return getOption(new IScopeContext[] {new ProjectScope(project), InstanceScope.INSTANCE});
		}

		@SuppressWarnings("unchecked")
		private T getOption(IScopeContext[] contexts) {
			// The default's name is passed as the service default, so a missing key yields the
			// default constant. valueOf matches names exactly: a stored "JUNIT" gives JUNIT, but
			// "junit" throws and falls through to the default.
			String value = Platform.getPreferencesService().getString(QUALIFIER, key, defaultValue.name(), contexts);
			if (value != null) {
				try {
					return Enum.valueOf(type, value);
				} catch (IllegalArgumentException e) {
					// It's ok probably an invalid value is restored from preferences
				}
			}
			return defaultValue;
		}

	}

	/**
	 * Without a stored preference, FRAMEWORK resolves to TESTNG and TYPE to APPIUM.
	 */
	public static final Option<TestFramework> FRAMEWORK = new EnumOption<>(FRAMEWORK_PROPERTY, TestFramework.TESTNG);
	public static final Option<TestType> TYPE = new EnumOption<>(TYPE_PROPERTY, TestType.APPIUM);
	
}

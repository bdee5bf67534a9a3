/*
 * Lets template sources ask whether a named option is on. STUB answers false for every option.
 */
package com.torlelin.stae.ui.project;

public interface ProjectConfiguration {

	ProjectConfiguration STUB = new ProjectConfiguration() {

		@Override
		public boolean isEnabled(String option) {
			return false;
		}
	};

	boolean isEnabled(String option);
}

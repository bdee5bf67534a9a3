package com.torlelin.stae.core;

/**
 * Registers a means that allows the UI to display things in a localized manner.
 *
 */
public interface ILocalizable {

	/**
	 * Returns display name that should be used to represent this object in the UI.
	 * 
	 * @return string used to display the object in the UI
	 */
	String getLocalizedName();
	
}

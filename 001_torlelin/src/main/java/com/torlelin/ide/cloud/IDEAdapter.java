/*
 * Supplies named preference values with a caller-given default. CloudProvider reads the cloud URL
 * and the access key through the String form.
 */
package com.torlelin.ide.cloud;

public interface IDEAdapter {
	
	String getPreference(String name, String defaultValue);
	
	long getPreference(String name, long defaultValue);

}

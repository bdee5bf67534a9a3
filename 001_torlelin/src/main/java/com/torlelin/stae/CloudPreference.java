/*
 * Holds the preference keys for the cloud connection settings and the default value for the cloud
 * URL key.
 */
package com.torlelin.stae;

public class CloudPreference {
	public static final String URL = "cloud.url";
	public static final String URL_DEFAULT = "https://cloud.testgrid.example";
	public static final String USER = "cloud.user";
	public static final String PASSWORD = "cloud.password";
	public static final String PROJECT_ID = "cloud.project.id";
	public static final String PROJECT_NAME = "cloud.project.name";
	public static final String ACCESS_KEY = "access.key";
}

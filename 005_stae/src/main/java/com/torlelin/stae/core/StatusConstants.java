/*
 * Custom status codes attached to statuses that the core plug-in logs.
 */
package com.torlelin.stae.core;

public interface StatusConstants {

	int INTERNAL_ERROR = 10001;
	
	int NETWORK_ERROR  = 10002;

}

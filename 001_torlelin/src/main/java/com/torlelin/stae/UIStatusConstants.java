package com.torlelin.stae;

public interface UIStatusConstants {

	/** An error that indicates a bug in the plug-in */
	int INTERNAL_ERROR=101;

}

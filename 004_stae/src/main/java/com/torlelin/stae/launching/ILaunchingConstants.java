/*
 * Declares one shared constant, INTERNAL_ERROR, with the value 1.
 */
package com.torlelin.stae.launching;

public interface ILaunchingConstants {

	public static final int INTERNAL_ERROR = 1;
}

// Stand-in for the cloud client's choice of UI trees in a dump.
package com.torlelin.cloud.v2.screen;

public enum DumpMode {
	/** The instrumented tree only. */
	DEFAULT,
	/** The instrumented and the non-instrumented tree. */
	BOTH
}

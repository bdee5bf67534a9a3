// Stand-in for the cloud client's listener of a session's connection problems.
package com.torlelin.cloud.v2.screen;

public interface ConnectionProblemListener {
	void onConnectionProblem();

	void onConnectionProblemResolved();
}

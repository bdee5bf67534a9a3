// Stand-in for the maker's recorder model: told when a recorded test changes (possibly off the UI thread).
package com.torlelin.cloud.v2.recorder;

public interface UpdateListener {

	void onUpdate();
}

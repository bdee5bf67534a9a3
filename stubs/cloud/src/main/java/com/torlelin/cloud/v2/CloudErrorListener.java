// Stand-in for the cloud client's error callback.
package com.torlelin.cloud.v2;

public interface CloudErrorListener {
	/** Told of every failed request: an HttpResponseException with the status, or the I/O error. */
	void errorOccurred(Cloud cloud, Exception ex);
}

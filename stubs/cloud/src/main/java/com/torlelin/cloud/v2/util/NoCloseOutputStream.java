// Stand-in for the cloud client's stream wrapper that leaves the stream under it open.
package com.torlelin.cloud.v2.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NoCloseOutputStream extends FilterOutputStream {

	public NoCloseOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/** Flushes, and leaves the stream under it open. */
	@Override
	public void close() throws IOException {
		flush();
	}
}

// Stand-in for the cloud client's support data: the cloud's logs, and a device's, as named files.
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Device;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SupportData {

	public enum LogsMode {
		LATEST, ALL
	}

	public enum Task implements ProgressMonitor.Task {
		PREPARING, DOWNLOADING
	}

	/** Gives the stream for a file of the support data; the caller of collect closes it. */
	public interface EntryFactory {
		OutputStream create(String fileName) throws IOException;
	}

	private final RestClient rest;

	SupportData(RestClient rest) {
		this.rest = rest;
	}

	/** Has the cloud gather its logs (and the device's, if one is given) and writes each file to the factory. */
	public void collect(LogsMode logsMode, Device device, EntryFactory entries, ProgressMonitor monitor)
			throws IOException {
		monitor.beginTask(2);
		monitor.subTask(Task.PREPARING);
		monitor.worked(1);
		ProgressMonitor download = monitor.subTask(Task.DOWNLOADING);
		download.beginTask(1);
		String path = "/api/v1/support-data?logs=" + logsMode + (device == null ? "" : "&device=" + device.getId());
		rest.download(path, in -> {
			ZipInputStream zip = new ZipInputStream(in);
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (download.isCanceled()) {
					throw new InterruptedIOException("canceled");
				}
				try (OutputStream out = entries.create(e.getName())) {
					zip.transferTo(out);
				}
			}
		});
		download.worked(1);
		monitor.worked(1);
	}
}

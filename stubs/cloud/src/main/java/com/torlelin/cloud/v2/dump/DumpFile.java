// Stand-in for the maker's dump model: a saved dump (.dump): metadata, screenshot and UI trees in one zip.
package com.torlelin.cloud.v2.dump;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlelin.cloud.v2.screen.DumpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The zip holds "metadata.json" (OS, agent version, model, UID, creation time), "screenshot.png" (as the image format
 * writes it) and "instrumented.json" and/or "nonInstrumented.json" (a tree each, as nested node JSON).
 */
public class DumpFile<T> {

	public interface ImageFormat<T> {

		T readImage(InputStream stream);

		void writeImage(T image, OutputStream stream);
	}

	private static final String METADATA = "metadata.json"; //$NON-NLS-1$
	private static final String SCREENSHOT = "screenshot.png"; //$NON-NLS-1$
	private static final String INSTRUMENTED = "instrumented.json"; //$NON-NLS-1$
	private static final String NON_INSTRUMENTED = "nonInstrumented.json"; //$NON-NLS-1$

	final DumpMetadata metadata;
	private final ImageFormat<T> format;
	private final T image;
	final DumpNode instrumented;
	final DumpNode nonInstrumented;

	public DumpFile(DumpMetadata metadata, ImageFormat<T> format, T image, DumpResponse response) {
		this(metadata, format, image, response.getInstrumentedDump(), response.getNonInstrumentedDump());
	}

	private DumpFile(DumpMetadata metadata, ImageFormat<T> format, T image, DumpNode instrumented,
			DumpNode nonInstrumented) {
		this.metadata = metadata;
		this.format = format;
		this.image = image;
		this.instrumented = instrumented;
		this.nonInstrumented = nonInstrumented;
	}

	public T getImage() {
		return image;
	}

	public void writeTo(File file) throws IOException {
		try (OutputStream out = Files.newOutputStream(file.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
			if (metadata != null) {
				write(zip, METADATA, metadata.toJson().toString().getBytes(StandardCharsets.UTF_8));
			}
			if (image != null) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				format.writeImage(image, png);
				write(zip, SCREENSHOT, png.toByteArray());
			}
			if (instrumented != null) {
				write(zip, INSTRUMENTED, instrumented.toJson(true).toString().getBytes(StandardCharsets.UTF_8));
			}
			if (nonInstrumented != null) {
				write(zip, NON_INSTRUMENTED, nonInstrumented.toJson(true).toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static void write(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	/** @throws IOException when the stream is no dump or holds no UI tree */
	public static <T> DumpFile<T> readFromStream(ImageFormat<T> format, InputStream stream) throws IOException {
		DumpMetadata metadata = null;
		T image = null;
		DumpNode instrumented = null;
		DumpNode nonInstrumented = null;
		ZipInputStream zip = new ZipInputStream(stream);
		try {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				byte[] bytes = zip.readAllBytes();
				switch (entry.getName()) {
				case METADATA:
					metadata = DumpMetadata.fromJson(json(bytes));
					break;
				case SCREENSHOT:
					image = format.readImage(new ByteArrayInputStream(bytes));
					break;
				case INSTRUMENTED:
					instrumented = DumpNode.fromJson(json(bytes));
					break;
				case NON_INSTRUMENTED:
					nonInstrumented = DumpNode.fromJson(json(bytes));
					break;
				default:
					break;
				}
			}
		} catch (RuntimeException e) {
			throw new IOException("Invalid dump: " + e.getMessage(), e);
		}
		if (instrumented == null && nonInstrumented == null) {
			throw new IOException("The dump holds no UI tree");
		}
		return new DumpFile<>(metadata, format, image, instrumented, nonInstrumented);
	}

	private static JsonObject json(byte[] bytes) {
		return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
	}
}

package com.torlelin.stae.internal.jdt.buildpath;

import com.torlelin.stae.core.STCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Utilities to install the SeeTest jar files into the mobile data folder.
 */
class SeeTestJars {
	/**
	 * Version file. Checked for locally installed dependencies.
	 */
	private static final String VERSION_FILE = "version.properties";

	/**
	 * Version property.
	 */
	private static final String VERSION_PROPERTY = "version";

	/**
	 * Name of .jar extension.
	 */
	static final String JAR_EXTENSION = ".jar";

	/**
	 * Lists all jars from the given location.
	 * 
	 * @param jarLocation path to the jar files
	 * @return a possibly empty list of files, or <code>null</code> if the
	 *         location cannot be listed
	 */
	static File[] list(File jarLocation) {
		return jarLocation.listFiles(p -> p.getName().endsWith(JAR_EXTENSION));
	}

	/**
	 * Ensures the jar files are installed in the given location.
	 * 
	 * @param jarLocation path to the jar files
	 */
	static void installTo(File jarLocation) throws IOException {
		// Check version
		Bundle bundle = STCore.getBundle();
		Version version = bundle.getVersion();
		File versionFile = new File(jarLocation, VERSION_FILE);
		if (versionFile.exists()) {
			Properties properties = new Properties();
			try (FileInputStream fin = new FileInputStream(versionFile)) {
				properties.load(fin);
				if (version.toString().equals(properties.getProperty(VERSION_PROPERTY)))
					return;
			} catch (IOException e) {
			}
		}
		// If the jar dir exists, remove any old jar files
		File[] jars = list(jarLocation);
		if (jars != null)
			for (File f : jars)
				f.delete();
		// Unpack
		byte[] buffer = new byte[16384];
		int length;
		try (InputStream in = FileLocator.openStream(bundle, new Path("resources/Archive.zip"), false);
		    ZipInputStream zipInputStream = new ZipInputStream(in)) {
			// now iterate through each item in the stream. The get next
			// entry call will return a ZipEntry for each file in the
			// stream
			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					File entryDestination = new File(jarLocation, entry.getName());
					entryDestination.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(entryDestination)) {
						while ((length = zipInputStream.read(buffer)) != -1)
							out.write(buffer, 0, length);
					}
				}
				zipInputStream.closeEntry();
			}
		}
		try (FileOutputStream fos = new FileOutputStream(versionFile)) {
			Properties properties = new Properties();
			properties.setProperty(VERSION_PROPERTY, version.toString());
			properties.store(fos, null);
		}
	}
}

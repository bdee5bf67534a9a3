package com.torlelin.stae.actions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Reads the Eclipse product's branding details for the support data.
 */
class CollectSupportDataEclipse {

	/**
	 * @return the values of the bundle's about.mappings in key order (0, 1, 2, ...), or an empty list
	 */
	static List<String> loadMappings(Bundle bundle) {
		List<String> mappings = new ArrayList<>();
		if (bundle == null) {
			return mappings;
		}
		Properties properties = new Properties();
		try (InputStream stream = FileLocator.openStream(bundle, new Path("about.mappings"), false)) {
			properties.load(stream);
		} catch (IOException e) {
			return mappings;
		}
		for (int i = 0; properties.containsKey(Integer.toString(i)); i++) {
			mappings.add(properties.getProperty(Integer.toString(i)));
		}
		return mappings;
	}
}

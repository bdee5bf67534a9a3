/*
 * Holds a factory for template files and builds the list on first request, caching it for later
 * calls. `findJavaFile` searches that list in array order for the first file destined for the Java
 * package folder whose destination name passes the predicate.
 */
package com.torlelin.stae.ui.project;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Template {

	private final Supplier<TemplateFile[]> templateFileSupplier;
	private List<TemplateFile> templateFiles;

	public Template(Supplier<TemplateFile[]> supplier) {
		this.templateFileSupplier = supplier;
	}

	public List<TemplateFile> getTemplateFiles() {
		if (templateFiles == null) {
			// The list is fixed-size and backed by the supplier's array. The cache check is not
			// synchronized.
			templateFiles = Arrays.asList(templateFileSupplier.get());
		}
		return templateFiles;
	}

	public Optional<TemplateFile> findJavaFile(Predicate<String> predicate) {
		return getTemplateFiles().stream()
				.filter(f -> f.folderType == TemplateFile.FolderType.JAVA)
				.filter(f -> predicate.test(f.destination))
				.findFirst();
	}
}

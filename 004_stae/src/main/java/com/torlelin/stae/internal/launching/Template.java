package com.torlelin.stae.internal.launching;

import com.torlelin.stae.launching.LaunchingPlugin;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

public class Template {

	/**
	 * When the platform debug option is true, the collected fields and each found or created
	 * template file are printed to standard output.
	 */
	private static final boolean DEBUG = Boolean.parseBoolean(Platform.getDebugOption("com.torlelin.stae.launching/debug/runLine/template"));

	private static final String PROJECT_FOLDER = ".template";

	private static final String TEMPLATE_JAVA = "Template.java";
	private static final String METHOD_NAME = "template";
	private static final String USER_CODE = "/* {user.code} */";
	private static final String EXTENDED_CLIENT = "SeeTestClient";

	private static final String BUNDLE_FOLDER = "template/";

	/**
	 * Body text before the placeholder line; `end` holds the text after it. Both are empty when no
	 * template file exists.
	 */
	public final String begin;
	public final String end;

	private Template(String begin, String end) {
		this.begin = begin;
		this.end = end;
	}

	public static Template getRunTestTemplate(IProject project, String declaringType) throws CoreException {
		var templateFile = findTemplateFile(project, declaringType);
		return getTemplate(templateFile);
	}

	public static Template getRunLineTemplate(IProject project, IType declaringType) throws CoreException {
		var templateFile = findTemplateFile(project, declaringType);
		return getTemplate(templateFile);
	}

	/**
	 * Throws CoreException when the file has no primary type and not exactly one type, lacks
	 * `template()`, or has no placeholder line.
	 */
	private static Template getTemplate(IFile templateFile) throws CoreException {
		if (templateFile == null) {
			return createEmpty();
		}

		var cu = JavaCore.createCompilationUnitFrom(templateFile);
		if (cu == null) {
			return createEmpty();
		}

		String src;
		// The finally block discards the working copy even when a lookup throws.
		cu.becomeWorkingCopy(null);
		try {

			IType primaryType = cu.findPrimaryType();
			if(primaryType == null) {
				final var types = cu.getTypes();
				if(types.length != 1) {
					throw new CoreException(new Status(Status.ERROR, "com.torlelin.stae.launching",
							NLS.bind(Messages.Template_invalidFile, templateFile.getName())));
				}
				primaryType = types[0];
			}

			var method = primaryType.getMethod(METHOD_NAME, CharOperation.NO_STRINGS);
			if (!method.exists()) {
				throw new CoreException(new Status(Status.ERROR, "com.torlelin.stae.launching",
						NLS.bind(Messages.Template_methodNotFound, METHOD_NAME, templateFile.getName())));
			}

			// from the method's name on, so that a brace in its Javadoc or annotations is not taken for the body
			src = method.getSource().substring(method.getNameRange().getOffset() - method.getSourceRange().getOffset());
		} finally {
			cu.discardWorkingCopy();
		}

		src = extractMethodBody(src, templateFile);

		// the placeholder may be written with any amount of whitespace between its parts
		var variable = Stream.of(USER_CODE.split("\\s+")).map(Pattern::quote).collect(Collectors.joining("\\s*"));
		// `\s*` also matches line breaks, so blank lines directly above the placeholder are cut
		// along with it. The placeholder must end with a line break, so a placeholder on the
		// body's last line without one is not found.
		var linePattern = Pattern.compile("^\\s*" + variable + "\\s*\r?\n", Pattern.MULTILINE);
		var matcher = linePattern.matcher(src);
		if (!matcher.find()) {
			throw new CoreException(new Status(Status.ERROR, "com.torlelin.stae.launching",
					NLS.bind(Messages.Template_placeholderNotFound, new Object[] { templateFile.getName(), METHOD_NAME, USER_CODE })));
		}

		var begin = src.substring(0, matcher.start());
		var end = src.substring(matcher.end());
		return new Template(begin, end);
	}

	// names of templates that are not shipped in the bundle
	private static final Set<String> missingTemplates = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Fields are tried in order, and the first file found wins. For fields of types SeeTestClient
	 * and Foo, the lookup tries SeeTestClientSeeTestClientTemplate.java, then
	 * SeeTestClientTemplate.java, then SeeTestClientFooTemplate.java, then FooTemplate.java. After
	 * that it falls back to Template.java, or returns null if that is missing too.
	 */
	private static IFile findTemplateFile(IProject project, IType declaringType) throws CoreException {
		var templateFolder = getTemplateFolder(project);

		var fieldAnalyzer = new FieldAnalyzer(declaringType.getJavaProject());
		fieldAnalyzer.collectFields(declaringType);
		if (DEBUG)
			System.out.println("Fields: " + fieldAnalyzer.fields);

		if (!fieldAnalyzer.fields.isEmpty()) {
			var extendedClient = fieldAnalyzer.fields.stream().anyMatch(f -> f.simpleTypeName.equals(EXTENDED_CLIENT));

			var bundle = LaunchingPlugin.getDefault().getBundle();
			for (var field : fieldAnalyzer.fields) {
				var templateFile = findTemplateFileFor(bundle, templateFolder, field.simpleTypeName, extendedClient);
				if (templateFile == null && extendedClient) {
					templateFile = findTemplateFileFor(bundle, templateFolder, field.simpleTypeName, false);
				}

				if (templateFile != null) {
					return templateFile;
				}
			}

			var tf = templateFolder.getFile(TEMPLATE_JAVA);
			return tf.exists() ? tf : null;
		}

		var tf = templateFolder.getFile(TEMPLATE_JAVA);
		return tf.exists() ? tf : null;
	}

	private static IFolder getTemplateFolder(IProject project) throws CoreException {
		var templateFolder = project.getFolder(PROJECT_FOLDER);
		if (!templateFolder.exists()) {
			templateFolder.create(true, true, null);
		}

		return templateFolder;
	}

	/**
	 * Only `<driverType>Template.java` is tried here, with no prefix and no Template.java
	 * fallback. A miss therefore yields an empty template.
	 */
	private static IFile findTemplateFile(IProject project, String driverType) throws CoreException {
		var templateFolder = getTemplateFolder(project);
		var bundle = LaunchingPlugin.getDefault().getBundle();
		return findTemplateFileFor(bundle, templateFolder, driverType, false);
	}

	private static IFile findTemplateFileFor(Bundle bundle, IFolder templateFolder, String typeName, boolean extendedClient) throws CoreException {
		var templateName = (extendedClient ? EXTENDED_CLIENT : "") + typeName + TEMPLATE_JAVA;
		var templateFile = templateFolder.getFile(templateName);

		if (templateFile.exists()) {
			if (DEBUG)
				System.out.println("Found " + templateFile);

			return templateFile;
		}

		// The project file is checked before this set, so a file the user adds later is still
		// found.
		if (missingTemplates.contains(templateName))
			return null;

		// Any IOException from opening the bundle entry counts as the template being absent.
		try (var is = FileLocator.openStream(bundle, new Path(BUNDLE_FOLDER + templateName), false)) {
			templateFile.create(is, true, null);
			if (DEBUG)
				System.out.println("Created " + templateFile);

			return templateFile;
		} catch (IOException e) {
			// template is not available in the bundle
		}

		missingTemplates.add(templateName);
		return null;
	}

	/**
	 * Keeps the text between the first `{` and the last `}`. It removes spaces and tabs just
	 * before the closing brace. When only spaces or tabs follow the opening brace on its line,
	 * that line's end and any directly following line breaks are dropped. For "template()
	 * {\n\t\tfoo();\n\t}" the result is "\t\tfoo();\n".
	 */
	private static String extractMethodBody(String src, IFile templateFile) throws CoreException {
		int begin = src.indexOf('{');
		int end = src.lastIndexOf('}');
		if (begin == -1 || end == -1) {
			throw new CoreException(new Status(Status.ERROR, "com.torlelin.stae.launching",
					NLS.bind(Messages.Template_unexpectedMethodContent, templateFile.getName(), METHOD_NAME)));
		}

		++begin;
		while (end > begin && isSpaceOrTab(src.charAt(end - 1)))
			--end;

		// Code on the same line as `{` stops the scan, so `begin` stays just after the brace.
		for (int i = begin; i < end; ++i) {
			char c = src.charAt(i);
			if (isSpaceOrTab(c))
				continue;

			if (isEol(c)) {
				for (i = i + 1; i < end && isEol(src.charAt(i)); ++i)
					;

				begin = i;
			}
			break;
		}

		return src.substring(begin, end);
	}

	private static boolean isEol(char c) {
		return c == '\r' || c == '\n';
	}

	private static boolean isSpaceOrTab(char c) {
		return c == ' ' || c == '\t';
	}

	/**
	 * Used when there is no template file or no compilation unit, so the user code runs without
	 * wrapping text.
	 */
	private static Template createEmpty() {
		return new Template("", "");
	}
}

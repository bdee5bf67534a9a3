/*
 * Compiles a code snippet into class files through the JDT evaluation context and returns the name
 * of the generated class, writing the class files under the project's plugin working location.
 * create caches one generator per Java project. generate installs the four context values as
 * String global variables, reinstalling them only when the mode or a value changed. It then
 * evaluates the snippet either against a declaring type, whose package and imports are copied, or
 * with imports and globals supplied by the translator for the device OS. A requestor records the
 * class name, writes class files through saveClass and collects error messages, which become
 * exceptions once evaluation ends. disposeAll deletes the written files and the directories this
 * code created, then empties the cache.
 */
package com.torlelin.stae.internal.launching;

import com.torlelin.cloud.v2.recorder.translate.CodeContext;
import com.torlelin.cloud.v2.recorder.translate.TranslationManager;
import com.torlelin.stae.launching.ILaunchingConstants;
import com.torlelin.stae.launching.LaunchingPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.core.builder.NameEnvironment;
import org.eclipse.jdt.internal.core.builder.ProblemFactory;
import org.eclipse.jdt.internal.core.util.Util;
import org.eclipse.jdt.internal.eval.EvaluationContext;
import org.eclipse.jdt.internal.eval.GlobalVariable;
import org.eclipse.jdt.internal.eval.IRequestor;
import org.eclipse.jdt.internal.eval.InstallException;

/**
 * Facade for Eclipse JDT code snippet evaluation API that allows to create conventional non-static class method textual
 * representation of a code snippet given in textual form.
 */
public class SnippetGenerator {
	/**
	 * Read once at class load; Boolean.parseBoolean returns false for null, so an unset debug
	 * option turns tracing off.
	 */
	private static final boolean DEBUG = Boolean.parseBoolean(Platform.getDebugOption("com.torlelin.stae.launching/debug/eval"));//$NON-NLS-1$

	/**
	 * Shared by all callers; each project key maps to one generator that keeps its variables and
	 * written files between generate calls.
	 */
	private static final ConcurrentMap<IJavaProject, SnippetGenerator> generators = new ConcurrentHashMap<>();

	private final IJavaProject project;
	private final EvaluationContext evaluationContext;
	private final File workingLocation;

	public static SnippetGenerator create(IJavaProject javaProject) {
		// computeIfAbsent builds a generator only on the first call for a project; later calls get
		// the same instance and its accumulated state.
		return generators.computeIfAbsent(javaProject, SnippetGenerator::new);
	}

	public static void disposeAll() {
		for (SnippetGenerator generator : generators.values()) {
			// Each generator deletes its files before the cache is cleared, while it is still
			// reachable; the next create then builds a fresh one.
			generator.dispose();
		}
		generators.clear();
	}

	/**
	 * File ordering compares path strings, so a parent such as a sorts before a/b; dispose walks
	 * descendingSet so children are removed before their parents.
	 */
	private final TreeSet<File> directories = new TreeSet<>();
	/**
	 * Class files already written; saveClass skips any file listed here.
	 */
	private final Set<File> files = new HashSet<>();

	/**
	 * Whether the previous generate call used a declaring type; switching mode forces the global
	 * variables to be reinstalled.
	 */
	private boolean declaringTypeMode = false;

	private SnippetGenerator(IJavaProject project) {
		this.project = project;
		this.evaluationContext = new EvaluationContext();
		// Generated source uses the project's line separator setting.
		this.evaluationContext.setLineSeparator(Util.getLineSeparator(null, project));
		// Package directories and class files from saveClass are created beneath this folder.
		this.workingLocation = project.getProject().getWorkingLocation("com.torlelin.stae.launching").toFile(); //$NON-NLS-1$
	}

	/**
	 * Identifiers are defined as global variables for the snippet evaluation.
	 */
	public static class Context {
		public final String url;
		public final String accessKey;
		public final String deviceOs;
		public final String deviceSerialNumber;

		public Context(String url, String accessKey, String deviceOs, String deviceSerialNumber) {
			this.url = url;
			this.accessKey = accessKey;
			this.deviceOs = deviceOs;
			this.deviceSerialNumber = deviceSerialNumber;
		}
	}

	/**
	 * Name and raw text of one global variable; toInitializer turns the text into a quoted Java
	 * literal before it is installed or compared.
	 */
	private static class Var {
		final String name;
		final String value;

		public Var(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String toString() {
			return name + '=' + value;
		}
	}

	/**
	 * Generate non-static class with a test method given a code snippet to store in the method body.
	 *
	 * @param declaringType Optional declaring class. if supplied, the method created has the same package, and imports
	 *            copied from it.
	 * @param codeSnippet Method body
	 * @return Fully qualified class name for the generated class.
	 * @throws CoreException Internal error
	 * @throws CompilationProblemException Code snippet compilation problem
	 */
	public String generate(Context context, IType declaringType, String codeSnippet)
			throws CoreException, CompilationProblemException {
		// The same four names are checked by hasAllVariables and reinstalled through addVariable.
		List<Var> vars = new ArrayList<>();
		vars.add(new Var("url", context.url)); //$NON-NLS-1$
		vars.add(new Var("accessKey", context.accessKey)); //$NON-NLS-1$
		vars.add(new Var("deviceOs", context.deviceOs)); //$NON-NLS-1$
		vars.add(new Var("deviceSerialNumber", context.deviceSerialNumber)); //$NON-NLS-1$

		// The anonymous requestor can capture only effectively final locals, so its results go
		// into these holders and are read after evaluation.
		AtomicReference<String> className = new AtomicReference<>();
		List<String> problems = new ArrayList<>();
		AtomicBoolean internalProblem = new AtomicBoolean();

		IRequestor requestor = new IRequestor() {
			@Override
			public boolean acceptClassFiles(ClassFile[] classFiles, char[] codeSnippetClassName) {
				// A callback may pass no class name; only non-null names are stored, so the last
				// non-null one is returned.
				if (codeSnippetClassName != null) {
					className.set(new String(codeSnippetClassName));
				}

				for (int i = 0; i < classFiles.length; i++) {
					try {
						// A compound name such as {"p", "Foo"} becomes
						// workingLocation/p/Foo.class; returning false on a write failure reports
						// the failure back to the evaluation context.
						saveClass(CharOperation.toStrings(classFiles[i].getCompoundName()), classFiles[i].getBytes());
					} catch (IOException e) {
						LaunchingPlugin.log(e);
						return false;
					}
				}
				return true;
			}

			@Override
			public void acceptProblem(CategorizedProblem problem, char[] fragmentSource, int fragmentKind) {
				// Warnings are dropped; only errors are collected, and errors in the internal
				// category also set the flag passed on to CompilationProblemException.
				if (problem.isError()) {
					if (problem.getCategoryID() == CategorizedProblem.CAT_INTERNAL) {
						internalProblem.set(true);
					}
					String message = problem.getMessage();
					if (message != null) {
						problems.add(message);
					}
				}
			}
		};

		INameEnvironment nameEnvironment = null;
		boolean withDeclaringType = false;

		if (declaringType != null) {
			evaluationContext.setPackageName(declaringType.getPackageFragment().getElementName().toCharArray());
			copyImportsFrom(declaringType.getCompilationUnit());
			withDeclaringType = true;
		}

		try {
			nameEnvironment = createNameEnvironment(project);

			// Variables are rebuilt when the mode changed or any of the four is missing or has a
			// different initializer; otherwise the installed ones are reused without recompiling
			// them.
			if (withDeclaringType != declaringTypeMode || !hasAllVariables(vars)) {
				resetVariables(nameEnvironment, requestor);
				for (Var var : vars) {
					addVariable(var.name, var.value);
				}
			}
			// Stored after the comparison above, so the next call compares against this call's
			// mode.
			declaringTypeMode = withDeclaringType;
			if (declaringType != null) {
				// Evaluates inside the declaring type: no local variables, an empty modifier
				// array, the type's qualified name, not static and not a constructor call.
				evaluationContext.evaluate(codeSnippet.toCharArray(), CharOperation.NO_CHAR_CHAR, CharOperation.NO_CHAR_CHAR,
						new int[0], declaringType.getFullyQualifiedName().toCharArray(), false, false, nameEnvironment, //
						getCompileOptions(), requestor, getProblemFactory());
			} else {
				// Replaces imports with the translator's and redefines its global variables before
				// the snippet is compiled.
				prepareNoFileContext(context);
				evaluationContext.evaluate(codeSnippet.toCharArray(), nameEnvironment, getCompileOptions(), requestor,
						getProblemFactory());
			}
		} catch (InstallException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching", ILaunchingConstants.INTERNAL_ERROR, //$NON-NLS-1$
					Messages.SnippetGenerator_internalClassGenerationError, e));
		} finally {
			// Runs in finally so the name environment is released even when evaluation throws.
			if (nameEnvironment != null) {
				nameEnvironment.cleanup();
			}
		}
		// Checked before the class name, so compilation errors take precedence even when a class
		// name was also reported.
		if (!problems.isEmpty()) {
			throw new CompilationProblemException(problems, internalProblem.get());
		}

		// No errors and no class name means evaluation produced no snippet class, which is treated
		// as an internal error.
		if (className.get() == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching", ILaunchingConstants.INTERNAL_ERROR, //$NON-NLS-1$
					Messages.SnippetGenerator_internalClassGenerationError, null));
		}

		if (DEBUG) {
			System.out.println("The generated snippet class: " + className); //$NON-NLS-1$
		}
		return className.get();
	}

	/**
	 * Calls NameEnvironment's single public constructor reflectively. A one-parameter constructor
	 * receives the project; a two-parameter one also receives the enum constant named TEST of its
	 * second parameter type. Any other constructor count or arity, a missing constant or a
	 * reflective failure yields a CoreException with the unsupported-version message.
	 */
	private static INameEnvironment createNameEnvironment(IJavaProject project) throws CoreException {
		Constructor<?>[] constructors = NameEnvironment.class.getConstructors();
		if (constructors.length != 1) {
			throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching", ILaunchingConstants.INTERNAL_ERROR, //$NON-NLS-1$
					Messages.SnippetGenerator_unsupportedEclipseVersionError, null));
		}
		Constructor<NameEnvironment> constructor = (Constructor<NameEnvironment>) constructors[0];
		if (constructor.getParameterCount() == 1) {
			try {
				return constructor.newInstance(project);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching", ILaunchingConstants.INTERNAL_ERROR, //$NON-NLS-1$
						Messages.SnippetGenerator_unsupportedEclipseVersionError, e));
			}
		} else if (constructor.getParameterCount() == 2) {
			// Enum.valueOf throws IllegalArgumentException when the type has no TEST constant or
			// is not an enum; that case is caught below.
			Class<Enum> compilationGroupType = (Class<Enum>) constructor.getParameterTypes()[1];
			Enum<?> testCompilationGroup;
			try {
				testCompilationGroup = Enum.valueOf(compilationGroupType, "TEST"); //$NON-NLS-1$
			} catch (IllegalArgumentException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching", ILaunchingConstants.INTERNAL_ERROR, //$NON-NLS-1$
						Messages.SnippetGenerator_unsupportedEclipseVersionError, e));
			}
			try {
				return constructor.newInstance(project, testCompilationGroup);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching", ILaunchingConstants.INTERNAL_ERROR, //$NON-NLS-1$
						Messages.SnippetGenerator_unsupportedEclipseVersionError, e));
			}
		} else {
			throw new CoreException(new Status(IStatus.ERROR, "com.torlelin.stae.launching", ILaunchingConstants.INTERNAL_ERROR, //$NON-NLS-1$
					Messages.SnippetGenerator_unsupportedEclipseVersionError, null));
		}
	}

	private ProblemFactory getProblemFactory() {
		return ProblemFactory.getProblemFactory(Locale.getDefault());
	}

	private Map<String, String> getCompileOptions() {
		// Uses the project's effective options, including inherited ones, with unused-import
		// reports turned off so copied or translator imports the snippet does not use raise no
		// problems.
		Map<String, String> options = project.getOptions(true);
		options.put(CompilerOptions.OPTION_ReportUnusedImport, CompilerOptions.IGNORE);
		return options;
	}

	private void copyImportsFrom(ICompilationUnit compilationUnit) throws JavaModelException {
		// Imports are cleared first so a null unit or one without imports leaves none from an
		// earlier call.
		evaluationContext.setImports(CharOperation.NO_CHAR_CHAR);
		if (compilationUnit == null)
			return;
		final IImportDeclaration[] declarations = compilationUnit.getImports();
		final int length = declarations.length;
		if (length == 0)
			return;
		final char[][] imports = new char[length][];
		for (int i = 0; i < length; i++) {
			imports[i] = declarations[i].getElementName().toCharArray();
			// A static import such as java.lang.Math.max is passed on as "static
			// java.lang.Math.max"; other names are kept as returned by getElementName.
			if (Flags.isStatic(declarations[i].getFlags()))
				imports[i] = CharOperation.concat("static ".toCharArray(), imports[i]);
		}
		evaluationContext.setImports(imports);
	}

	/** Prepare evaluation context without a file context. */
	private void prepareNoFileContext(Context context) {
		// The translator's dependencies for the device OS become the complete import list.
		List<String> imports = TranslationManager.getTranslator(CodeContext.getDefault()).getDependencies(context.deviceOs);
		char[][] importsCharArr = new char[imports.size()][];
		int index = 0;
		for (String im : imports) {
			importsCharArr[index++] = im.toCharArray();
		}
		evaluationContext.setImports(importsCharArr);

		// Remove a previously defined driver variable
		GlobalVariable driver = Arrays.stream(evaluationContext.allVariables())
				.filter(variable -> CharOperation.equals("driver".toCharArray(), variable.getName())) //$NON-NLS-1$
				.findAny()
				.orElse(null);
		if (driver != null) {
			evaluationContext.deleteVariable(driver);
		}

		// Each entry is read as type, name and initializer, in the order newVariable takes them.
		for (String[] var : TranslationManager.getTranslator(CodeContext.getDefault()).getGlobalVariables(context.deviceOs)) {
			evaluationContext.newVariable(var[0].toCharArray(), var[1].toCharArray(), var[2].toCharArray());
		}
	}

	/**
	 * True only when every listed variable exists by name and its initializer equals the escaped
	 * literal; for the value a"b the stored initializer must be "a\"b". Other variables in the
	 * context do not affect the result.
	 */
	private boolean hasAllVariables(List<Var> vars) {
		GlobalVariable[] allVariables = this.evaluationContext.allVariables();
		for (Var var : vars) {
			char[] name = var.name.toCharArray();
			char[] value = toInitializer(var.value).toCharArray();
			boolean found = false;
			for (GlobalVariable variable : allVariables) {
				if (CharOperation.equals(name, variable.getName())) {
					found = true;
					if (!CharOperation.equals(value, variable.getInitializer())) {
						if (DEBUG) {
							System.out.println("Variable " + var.name + " changed: " //$NON-NLS-1$ //$NON-NLS-2$
									+ loggable(var.name, new String(variable.getInitializer())) + " -> "
									+ loggable(var.name, var.value));
						}
						return false;
					}
					break;
				}
			}
			if (!found) {
				if (DEBUG) {
					System.out.println("Variable " + var.name + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes every global and re-evaluates the empty set so the context reinstalls without them;
	 * does nothing when no variable is defined.
	 */
	private void resetVariables(INameEnvironment nameEnvironment, IRequestor requestor) throws InstallException {
		GlobalVariable[] allVariables = this.evaluationContext.allVariables();
		if (allVariables.length > 0) {
			for (GlobalVariable variable : allVariables) {
				this.evaluationContext.deleteVariable(variable);
			}
			this.evaluationContext.evaluateVariables(nameEnvironment, getCompileOptions(), requestor,
					getProblemFactory());
		}
	}

	/**
	 * Keeps an existing variable whose initializer already matches; otherwise removes the first
	 * one with that name and adds a new java.lang.String variable.
	 */
	private void addVariable(String name, String value) {
		String initializer = toInitializer(value);
		for (GlobalVariable variable : this.evaluationContext.allVariables()) {
			if (name.equals(new String(variable.getName()))) {
				String varInitializer = new String(variable.getInitializer());
				if (initializer.equals(varInitializer)) {
					if (DEBUG) {
						System.out.println("Variable " + name + " already exists."); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return;
				} else {
					if (DEBUG) {
						System.out.println("Remove " + name + "(old value " + loggable(name, varInitializer) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					this.evaluationContext.deleteVariable(variable);
					break;
				}
			}
		}

		if (DEBUG) {
			System.out.println("Variable " + name + '=' + loggable(name, initializer)); //$NON-NLS-1$
		}
		this.evaluationContext.newVariable("java.lang.String".toCharArray(), name.toCharArray(), initializer.toCharArray());
	}

	/** Hides the access key value in debug output. */
	private static String loggable(String name, String value) {
		return "accessKey".equals(name) ? "***" : value; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Builds a quoted, escaped Java string literal through the DOM, so a value C:\x becomes
	 * "C:\\x".
	 */
	private static String toInitializer(String literalValue) {
		StringLiteral literal = AST.newAST(AST.JLS8).newStringLiteral();
		literal.setLiteralValue(literalValue);
		return literal.getEscapedValue();
	}

	/**
	 * Creates missing package directories one level at a time and records only those this call
	 * made, so dispose never removes directories that already existed.
	 */
	protected void saveClass(String[] className, byte[] classBytes) throws IOException {
		File path = workingLocation;
		for (int i = 0; i < className.length - 1; i++) {
			path = new File(path, className[i]);
			if (!path.exists() && path.mkdir()) {
				directories.add(path);
			}
		}
		File file = new File(path, className[className.length - 1] + ".class"); //$NON-NLS-1$
		// A file is written only once per generator; later classes with the same path are not
		// rewritten.
		if (files.contains(file))
			return;
		try (FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(classBytes);
		}
		files.add(file);
		if (DEBUG) {
			System.out.println("Saved class to " + file); //$NON-NLS-1$
		}
	}

	/**
	 * Files are deleted first, then directories deepest first, because File.delete does not remove
	 * a directory that still has entries.
	 */
	private void dispose() {
		files.forEach(File::delete);
		files.clear();
		directories.descendingSet().forEach(File::delete);
		directories.clear();
	}

}

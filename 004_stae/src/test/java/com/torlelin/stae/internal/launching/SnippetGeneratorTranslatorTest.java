/*
 * Checks that recorded commands, turned into code by the test-run translator, compile into a
 * snippet class in a project whose classpath holds only the JRE and the library container. One
 * project is created for the whole class and deleted after all tests. Each test translates JSON
 * commands and calls generate with a fixed connection context. It then expects either a class file
 * in the project's working location for the launching bundle or a compilation problem exception
 * that lists problems.
 */
package com.torlelin.stae.internal.launching;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.RecordedCommandFactory;
import com.torlelin.cloud.v2.recorder.translate.CodeContext;
import com.torlelin.cloud.v2.recorder.translate.TranslationManager;
import com.torlelin.stae.core.STCore;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Recorded commands run from the test editor (RunRecorderLineHandler): the translator's statements, imports and
 * variables compiled into a snippet class against a project with the SeeTest container.
 */
@Tag("workbench")
class SnippetGeneratorTranslatorTest {

	private static IJavaProject javaProject;

	@BeforeAll
	static void createProject() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("snippetTranslatorTest");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		javaProject = JavaCore.create(project);
		// The raw classpath has no source entry, only the JRE and the library container, with
		// output in bin, so the only code compiled is what generate produces.
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaRuntime.getDefaultJREContainerEntry(),
				JavaCore.newContainerEntry(new Path(STCore.CONTAINER_ID)) }, project.getFullPath().append("bin"), null);
	}

	@AfterAll
	static void deleteProject() throws CoreException {
		javaProject.getProject().delete(true, true, null);
	}

	private static String translate(String... commands) {
		// The factory turns each JSON string into a command, and the list keeps the order given.
		List<RecordedCommand> list = Arrays.stream(commands).map(RecordedCommandFactory.getInstance()::fromJson)
				.collect(java.util.stream.Collectors.toList());
		// The translator gets dontGoHomeOnQuit set to true, as the run templates set it, and
		// Android as the target OS.
		return TranslationManager.getTranslator(CodeContext.getTestRun())
				.translateCommandList(Collections.singletonMap("dontGoHomeOnQuit", "true"), list, Device.OS.ANDROID);
	}

	private static SnippetGenerator.Context context() {
		// Fixed context of URL, key, OS name and serial; these tests check only the compile
		// output, so the values need not belong to a real cloud.
		return new SnippetGenerator.Context("http://localhost:1", "key", Device.OS.ANDROID.name(), "serial1");
	}

	@Test
	void recordedCommandsCompileIntoASnippetClass() throws Exception {
		// Covers a click, text with quotes that the generated string literal has to escape to
		// compile, a move with four coordinates, and a Back device action.
		String code = translate(
				"{\"command\":\"CLICK\",\"element\":{\"ident\":{\"ElementIdentifier\":\"//*[@id='ok']\",\"Context\":\"NATIVE\"}}}",
				"{\"command\":\"SEND_KEYS\",\"arguments\":{\"text\":\"say \\\"hi\\\"\"}}",
				"{\"command\":\"MOVE\",\"arguments\":{\"x\":1,\"y\":2,\"toX\":3,\"toY\":400}}",
				"{\"command\":\"DEVICE_ACTION\",\"arguments\":{\"action\":\"Back\"}}");

		String className = SnippetGenerator.create(javaProject).generate(context(), null, code);

		// The class file is looked for under the launching bundle's working location, with dots in
		// the class name turned into folders; for example a.b.C becomes a/b/C.class.
		File classFile = new File(javaProject.getProject().getWorkingLocation("com.torlelin.stae.launching").toFile(),
				className.replace('.', File.separatorChar) + ".class");
		assertTrue(classFile.isFile(), classFile.toString());
	}

	@Test
	void aCoordinateThatIsNoNumberIsReportedAsCompilationProblem() {
		// The x coordinate is a word, so the translated code does not compile and generate throws
		// the problems instead of producing a class.
		String code = translate("{\"command\":\"MOVE_TO\",\"arguments\":{\"x\":\"left\",\"y\":5}}");

		CompilationProblemException e = assertThrows(CompilationProblemException.class,
				() -> SnippetGenerator.create(javaProject).generate(context(), null, code));
		assertFalse(e.problems.isEmpty());
	}
}

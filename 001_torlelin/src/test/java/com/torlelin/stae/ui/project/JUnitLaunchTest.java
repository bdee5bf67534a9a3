/*
 * Launches a JUnit 4 run of one test class in a configured workbench project and checks that the
 * run session ends with an OK result. The test connects, fully builds the project, and waits until
 * the JUnit launch configuration type has a preferred delegate for run mode. It asserts that this
 * delegate is contributed by a com.torlelin.stae bundle, then builds a configuration and launches
 * it. A TestRunListener hands the finished session to the polling code through an AtomicReference.
 * The listener is added before the launch so the finish cannot be missed, and is removed in
 * finally even when an assertion fails.
 */
package com.torlelin.stae.ui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.stae.WB;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.junit.JUnitCore;
import org.eclipse.jdt.junit.TestRunListener;
import org.eclipse.jdt.junit.model.ITestElement.Result;
import org.eclipse.jdt.junit.model.ITestRunSession;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class JUnitLaunchTest {

	@Test
	void runsADemoTestOfAConfiguredProjectAgainstTheCloud() throws Exception {
		WB.connect();
		IJavaProject project = WB.configuredProject("junit");
		// A full build compiles the test class before the launch looks for it.
		project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.jdt.junit.launchconfig");
		// Polls until a run-mode delegate is set, because the next line dereferences it and would
		// throw on null.
		WB.waitUntil("the preferred delegate", () -> {
			return type.getPreferredDelegate(Set.of("run")) != null;
		});
		assertTrue(type.getPreferredDelegate(Set.of("run")).getContributorName().startsWith("com.torlelin.stae"));
		ILaunchConfigurationWorkingCopy config = type.newInstance(null, "AndroidDemoTest");
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getElementName());
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "com.torlelin.auto.AndroidDemoTest");
		// The test kind picks the JUnit 4 loader for the named class.
		config.setAttribute("org.eclipse.jdt.junit.TEST_KIND", "org.eclipse.jdt.junit.loader.junit4");
		// Holds the session that the listener callback receives, so the wait lambda below can see
		// it.
		AtomicReference<ITestRunSession> finished = new AtomicReference<>();
		TestRunListener listener = new TestRunListener() {
			@Override
			public void sessionFinished(ITestRunSession session) {
				finished.set(session);
			}
		};
		JUnitCore.addTestRunListener(listener);
		try {
			ILaunch launch = config.launch("run", null);
			// Both conditions must hold: the launched process has ended and the finished callback
			// has delivered a session; the wait uses the larger limit of 240.
			WB.waitUntil("the test run", 240, () -> launch.isTerminated() && finished.get() != null);
			// The argument true makes the result include the session's child elements, so any
			// failing test method fails this assertion.
			assertEquals(Result.OK, finished.get().getTestResult(true));
		} finally {
			JUnitCore.removeTestRunListener(listener);
		}
	}
}

/*
 * Eclipse startup hook that runs in-workbench tests only when the system property
 * stae.tests.result names a result file. run() scans every installed OSGi bundle for test
 * fragments, loads each fragment's *Test classes through its host bundle, and runs the ones tagged
 * "workbench" with the JUnit Platform launcher. earlyStartup then prints the "N passed, N failed"
 * line, writes it to the result file and asks the workbench to close.
 */
package com.torlelin.stae.testrunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TagFilter;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the test classes tagged "workbench" of every test fragment (Fragment-Host of a project bundle) inside the
 * running workbench, prints "N passed, N failed", writes it to the file named by stae.tests.result and closes the
 * workbench. Active only when that property is set.
 */
public class WorkbenchTestRunner implements IStartup {

    @Override
    public void earlyStartup() {
        String result = System.getProperty("stae.tests.result");
        // Without the property this returns at once, so a normal launch runs no tests and stays
        // open.
        if (result == null) {
            return;
        }
        String line;
        try {
            line = run();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any error in discovery or launch, such as a class that cannot be loaded, is reported
            // as a single failure. That way the result file still gets a line.
            line = "0 passed, 1 failed";
        }
        System.out.println(line);
        try {
            Files.writeString(Paths.get(result), line + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close is queued on the display's UI thread with asyncExec, because earlyStartup is
        // not called on that thread.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    private String run() throws Exception {
        List<DiscoverySelector> selectors = new ArrayList<>();
        for (Bundle fragment : FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles()) {
            String host = fragment.getHeaders().get("Fragment-Host");
            // A bundle qualifies only if it has a Fragment-Host header and its symbolic name ends
            // in ".tests".
            if (host == null || !fragment.getSymbolicName().endsWith(".tests")) {
                continue;
            }
            // The header may carry attributes after ';', so "com.x.core;bundle-version=1.0" yields
            // "com.x.core". Classes are loaded through the host, because a fragment has no class
            // loader of its own.
            Bundle hostBundle = Platform.getBundle(host.split(";")[0].trim());
            for (java.net.URL entry : Collections.list(fragment.findEntries("/", "*Test.class", true))) {
                // An entry path such as "/com/x/FooTest.class" becomes "com.x.FooTest".
                String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.');
                selectors.add(DiscoverySelectors.selectClass(hostBundle.loadClass(name)));
            }
        }
        // The launcher finds its test engines through this thread's context class loader, so it is
        // set to this bundle's loader.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        Launcher launcher = LauncherFactory.create();
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors)
                .filters(TagFilter.includeTags("workbench")).build(), summary, new TestExecutionListener() {
                    @Override
                    public void executionFinished(TestIdentifier test, TestExecutionResult result) {
                        // Engines and classes also report finishing; isTest keeps the output to
                        // single tests.
                        if (test.isTest()) {
                            System.out.println(result.getStatus() + " " + test.getUniqueId());
                            result.getThrowable().ifPresent(Throwable::printStackTrace);
                        }
                    }
                });
        // The total failure count includes failed containers as well as failed tests. Skipped or
        // aborted tests appear in neither number.
        long failed = summary.getSummary().getTotalFailureCount();
        return (summary.getSummary().getTestsSucceededCount()) + " passed, " + failed + " failed";
    }
}

package com.torlelin.ide.cloud;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.junit.launcher.AdvancedJUnitLaunchConfigurationDelegate;

/**
 * Runs JUnit tests with the cloud settings of the workbench in their environment.
 */
public class CloudJUnitLaunchConfigurationDelegate extends AdvancedJUnitLaunchConfigurationDelegate {

	@Override
	public String[] getEnvironment(ILaunchConfiguration configuration) throws CoreException {
		return LaunchUtils.appendCloudEnvironmentVariables(super.getEnvironment(configuration));
	}
}

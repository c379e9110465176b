/*
 * Stand-in for CDT managed build's manager: a project's active build configuration is the setting
 * tizen.build.configuration (default Debug).
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;

import standin.Forward;

public class ManagedBuildManager {
	public static IManagedBuildInfo getBuildInfo(IProject project) {
		IConfiguration configuration = () -> System.getProperty("tizen.build.configuration", "Debug");
		return () -> configuration;
	}

	public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration configuration) {
		return Forward.as(ICConfigurationDescription.class, configuration);
	}
}

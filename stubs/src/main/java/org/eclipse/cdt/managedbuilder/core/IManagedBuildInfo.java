/*
 * Stand-in for CDT managed build's build information of a project: its active configuration.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
	IConfiguration getDefaultConfiguration();
}
